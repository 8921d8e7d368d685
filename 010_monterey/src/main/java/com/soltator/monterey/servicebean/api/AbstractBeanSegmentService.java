/*
 * Adapts a bean of type T to a segment service: initialize either creates a fresh bean through the
 * subclass's newBean or rebuilds one from the state a previous shutdown returned, then wraps it in
 * a ProxyService. doMediation accepts only SerializedCall messages, invokes them on the bean
 * through that proxy and sends the sender a SerializedResult with the return value or the
 * exception. shutdown returns the bean's suspended state, replacing null with StateMarker.NULL
 * because initialize reads a null state as "create new". By default the suspended state is the
 * bean itself, and suspend and resume run its @PreSuspend or @PostResume methods plus
 * SuspendableBean.suspend or resume. initialize must run before the other methods, since they read
 * the context and bean it sets.
 */
package com.soltator.monterey.servicebean.api;

import com.soltator.monterey.network.api.MediationSegmentService;
import com.soltator.monterey.network.api.SegmentServiceContext;
import com.soltator.monterey.network.api.SenderReference;
import com.soltator.monterey.servicebean.annotation.PostResume;
import com.soltator.monterey.servicebean.annotation.PreSuspend;
import com.soltator.monterey.servicebean.impl.ProxyService;
import com.soltator.monterey.servicebean.impl.SerializedCall;
import com.soltator.monterey.servicebean.impl.SerializedResult;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.StagingApi;
import com.soltator.util.exception.ExceptionUtils;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

@StagingApi
public abstract class AbstractBeanSegmentService<T> implements MediationSegmentService {
    
    private static final Logger LOG = Loggers.getLogger(AbstractBeanSegmentService.class);
    
    // Stands in for a null suspended state, so that a resumed segment is not mistaken for a new one
    private enum StateMarker { NULL };
    
    private SegmentServiceContext context;
    private T bean;
    private ProxyService proxyService;
    
    /**
     * Looked up once at class load so invokeAnnotatedMethods can skip SuspendableBean's own method
     * by comparison; a failed lookup aborts class initialisation with a runtime exception.
     */
    private final static Method SUSPENDABLE_BEAN_RESUME_METHOD;
    static {
        try {
            SUSPENDABLE_BEAN_RESUME_METHOD = SuspendableBean.class.getMethod("resume");
        } catch (SecurityException e) {
            throw ExceptionUtils.throwRuntime(e);
        } catch (NoSuchMethodException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    private final static Method SUSPENDABLE_BEAN_SUSPEND_METHOD;
    static {
        try {
            SUSPENDABLE_BEAN_SUSPEND_METHOD = SuspendableBean.class.getMethod("suspend");
        } catch (SecurityException e) {
            throw ExceptionUtils.throwRuntime(e);
        } catch (NoSuchMethodException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    @Override
    public void initialize(SegmentServiceContext context, Object stateToResume) {
        // Set first because getSegment, used in the log lines below, reads the context.
        this.context = context;
        
        if (stateToResume == null) {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Creating segment bean "+getSegment());
            bean = newBean(getSegment());
            if (bean == null) {
                throw new NullPointerException("new-delegate must not return null");
            }
        } else {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resuming segment bean "+getSegment());
            // Example: suspendBean returned null, so shutdown handed back StateMarker.NULL; it is
            // turned back into null here, so resumeBean sees the same null the subclass produced.
            bean = resumeBean(stateToResume != StateMarker.NULL ? stateToResume: null);
            if (bean == null) {
                throw new NullPointerException("resume-delegate must not return null");
            }
        }
        
        // Built for both new and resumed beans; doMediation routes every call through it.
        proxyService = new ProxyService(bean);
        
        if (LOG.isLoggable(Level.FINER)) LOG.finer("Initialized segment bean "+getSegment());
    }
    
    @Override
    public Serializable shutdown() {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Suspending segment bean "+getSegment());
        Serializable result = suspendBean(bean);
        return result != null ? result : StateMarker.NULL;
    }

    @Override
    public void doMediation(SenderReference senderRef, Object data) {
        if (LOG.isLoggable(Level.FINER)) LOG.finer("Segment bean "+getSegment()+", handling mediation message");
        
        // Only SerializedCall messages get a reply; any other data throws to the caller of
        // doMediation instead.
        if (data instanceof SerializedCall) {
            // proxyService is assigned at the end of initialize; while it is still null the sender
            // gets the IllegalStateException inside a reply rather than having it thrown here.
            if (proxyService == null) {
                IllegalStateException tothrow = new IllegalStateException("No service implementation registered for segment "+getSegment());
                context.send(senderRef, SerializedResult.exception(tothrow));
                return;
            }
            
            try {
                Object result = proxyService.invoke((SerializedCall)data);
                context.send(senderRef, SerializedResult.success(result));
                
            } catch (NoSuchMethodException e) {
                LOG.log(Level.WARNING, "Failed to invoke "+((SerializedCall)data).getMethodName()+" on segment "+getSegment(), e);
                // A method the bean lacks reaches the sender as UnsupportedOperationException
                // carrying the reflection message.
                UnsupportedOperationException tosend = new UnsupportedOperationException(e.getMessage());
                context.send(senderRef, SerializedResult.exception(tosend));
                
            } catch (IllegalAccessException e) {
                LOG.log(Level.WARNING, "Failed to invoke "+((SerializedCall)data).getMethodName()+" on segment "+getSegment(), e);
                context.send(senderRef, SerializedResult.exception(e));
                
            } catch (InvocationTargetException e) {
                LOG.log(Level.WARNING, "Failed to invoke "+((SerializedCall)data).getMethodName()+" on segment "+getSegment(), e);
                // The reply carries the exception the bean method itself threw, not the reflection
                // wrapper around it.
                context.send(senderRef, SerializedResult.exception(e.getTargetException()));
            }
        } else {
            throw new IllegalArgumentException("Unexpected mediation-request: segment="+getSegment()+"; data="+data+"; sender="+senderRef);
        }
    }
    
    /**
     * Reads the context, so it is only valid after initialize.
     */
    protected String getSegment() {
        return context.getSegment();
    }
    
    protected SegmentServiceContext getContext() {
        return context;
    }
    
    protected T getBean() {
        return bean;
    }
    
    /**
     * Must return non-null; initialize throws NullPointerException otherwise.
     */
    protected abstract T newBean(String segment);
    /**
     * By default the suspended state is the bean itself; it is notified of the resume before being returned.
     */
    protected T resumeBean(Object suspendedState) {
        // The cast is unchecked under erasure, so a state of the wrong type is not caught here.
        T result = (T) suspendedState;
        notifyOfResume(result);
        return result;
    }
    /**
     * The bean must implement Serializable for this default, or the cast below throws
     * ClassCastException; notification runs before the state is handed back.
     */
    protected Serializable suspendBean(T bean) {
        notifyOfSuspend(bean);
        return (Serializable) bean;
    }
    
    protected void notifyOfResume(T val) {
        // SuspendableBean.resume is excluded here, as it is called directly below
        invokeAnnotatedMethods(
                val,
                PostResume.class,
                new Object[]{},
                SUSPENDABLE_BEAN_RESUME_METHOD);
        if (val instanceof SuspendableBean) {
            ((SuspendableBean)val).resume();
        }
    }
    
    protected void notifyOfSuspend(T val) {
        // SuspendableBean.suspend is excluded here, as it is called directly below
        invokeAnnotatedMethods(
                val,
                PreSuspend.class,
                new Object[]{},
                SUSPENDABLE_BEAN_SUSPEND_METHOD);
        if (val instanceof SuspendableBean) {
            ((SuspendableBean)val).suspend();
        }
    }
    
    /**
     * getMethods lists public methods, inherited ones included, and each annotated one is invoked
     * with args; each failure is only logged, so one bad method does not stop the rest. With empty
     * args, an annotated method that takes parameters ends in the logged IllegalArgumentException.
     */
    private void invokeAnnotatedMethods(T val, Class<? extends Annotation> annotationClass, Object[] args, Method excluding) {
        for (Method method : val.getClass().getMethods()) {
            Annotation annotation = method.getAnnotation(annotationClass);
            if (annotation != null && !isSameMethodWhenInvoked(method, excluding)) {
                try {
                    method.invoke(val, args);
                } catch (IllegalArgumentException e) {
                    LOG.log(Level.WARNING, "Error invoking "+annotationClass.getSimpleName()+" annotated method, should have no parameters", e);
                } catch (IllegalAccessException e) {
                    LOG.log(Level.WARNING, "IllegalAccessException invoking "+annotationClass.getSimpleName()+" annotated method", e);
                } catch (InvocationTargetException e) {
                    LOG.log(Level.WARNING, "Exception thrown while invoking "+annotationClass.getSimpleName()+" annotated method", e);
                }
            }
        }
    }
    
    /**
     * Example: a bean's resume() and SuspendableBean.resume() share a name and an empty parameter
     * list, and SuspendableBean is assignable from the bean class, so the result is true and the
     * method is skipped.
     */
    private boolean isSameMethodWhenInvoked(Method m1, Method m2) {
        if (!m1.getName().equals(m2.getName())) {
            return false;
        }
        if (!Arrays.equals(m1.getParameterTypes(), m2.getParameterTypes())) {
            return false;
        }
        Class<?> c1 = m1.getDeclaringClass();
        Class<?> c2 = m2.getDeclaringClass();
        return c1.isAssignableFrom(c2) || c2.isAssignableFrom(c1);
    }
}
