/*
 * Edits Java source files in the Eclipse workspace through the JDT DOM so that untouched text
 * keeps its comments and formatting. A subclass of ModifyCompilationUnitAst is built with a
 * project, package path and type name, and then apply is called. apply finds the compilation unit,
 * parses it, lets the subclass change the AST, turns the recorded changes into text edits and
 * writes them through the file buffer. The subclasses insert class-body code after a named member,
 * or replace or clear the statements of every method with a given name. isNamed and
 * containsItemNamed find members by name.
 */
package com.soltator.monterey.studio.tutorial;

import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.KnownRuntimeException;
import com.soltator.util.exception.RuntimeWrappedException;
import com.soltator.utils.eclipse.common.BlockingProgressMonitor;
import com.soltator.utils.eclipse.swt.DisplayHelpers;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclaration;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.text.edits.TextEdit;

public class JdtModificationHelper {

	private static final Logger LOG = Loggers.getLogger(ModifyCompilationUnitAst.class);

	/**
	 * Returns the handle for the named project. When allowPhantoms is true, the handle is returned
	 * even if no such project exists.
	 */
	public static IJavaProject findProject(String projectName, boolean allowPhantoms)
	{
		IJavaModel javaRoot = JavaCore.create(
    			ResourcesPlugin.getWorkspace().getRoot());
    	IJavaProject project = javaRoot.getJavaProject(projectName);

    	if (!allowPhantoms && !project.exists())
    		throw new KnownRuntimeException("Project '"+projectName+"' does not exist.");
    	
    	return project;
	}
	
	public static ICompilationUnit findCompilationUnit(IJavaProject project, IPath resourceInProjectPath, IProgressMonitor monitor)
	{
		try {
			// findElement takes a path relative to a source folder, for example "com/x/Foo.java",
			// and gives null when nothing matches.
			IJavaElement result = project.findElement(resourceInProjectPath);
	
			if (result==null)
				throw new KnownRuntimeException("Entity "+resourceInProjectPath+" not found in project "+project.getElementName());
			if (!(result instanceof ICompilationUnit))
				throw new KnownRuntimeException("Entity "+resourceInProjectPath+" in project "+project.getElementName()+" is not a source file ("+result+" is not an ICompilationUnit)");
	
			return (ICompilationUnit) result;
		} catch (JavaModelException e) {
			throw new RuntimeWrappedException("Unable to access file",e);
		}

	}
	
	/**
	 * Subclasses implement doModification to change the parsed AST, and may override the two
	 * document hooks. One instance holds its monitor in a field, so it should not run apply twice
	 * at the same time.
	 */
	public abstract static class ModifyCompilationUnitAst {

		public final IJavaProject project; 
		public final IPath packagePath;
		public final String typeName;
		
		protected BlockingProgressMonitor monitor;
		
		public ModifyCompilationUnitAst(String projectName, IPath packagePath, String typeName) {
			this.project = findProject(projectName,false);
			this.packagePath = packagePath;
			this.typeName = typeName;
		}

		/**
		 * Steps in order: connect the buffer, parse, record, modify, rewrite, apply the edits on
		 * the display thread, then commit. The finally block always disconnects the buffer that
		 * was connected.
		 */
		public final void apply(boolean waitForMonitor) throws CoreException
		{
			monitor = new BlockingProgressMonitor();
			// packagePath "com/x" with typeName "Foo" looks up "com/x/Foo.java".
			final ICompilationUnit mCode = findCompilationUnit(project,packagePath.append(typeName+".java"), monitor);
			

			final ITextFileBufferManager bufferManager = FileBuffers.getTextFileBufferManager();
			IPath path = mCode.getPath();
			try {
				bufferManager.connect(path, LocationKind.IFILE, null);
				final ITextFileBuffer textFileBuffer = bufferManager.getTextFileBuffer(path, LocationKind.IFILE);
				final IDocument document = textFileBuffer.getDocument();

				// The parser reads the compilation unit itself, so node offsets match the buffer
				// document only while the file on disk and the buffer agree.
				final ASTParser parser = ASTParser.newParser(AST.JLS3);
				parser.setSource(mCode);
				CompilationUnit ast = (CompilationUnit) parser.createAST(monitor);

				// Recording has to start before doModification, or ast.rewrite would have no
				// changes to turn into edits.
				ast.recordModifications();
				try {
					doModification(ast);
					final TextEdit edits = ast.rewrite(document, null);
					// A Runnable cannot throw checked exceptions, so the failure is stored in this
					// one-element array and rethrown after the synchronous call returns.
					final Throwable[] problem = {null};
					DisplayHelpers.executeSyncDisplayIfWorkbench(new Runnable() {
						public void run() {
							try {
								preProcessDocument(document);
								edits.apply(document);
								postProcessDocument(document);
							} catch (Exception e) {
								problem[0] = e;
							}
						}
					});
					// A CoreException is rethrown as itself to keep the declared signature, and
					// any other failure is wrapped as a runtime exception.
					if (problem[0] instanceof CoreException) throw (CoreException)problem[0];
					else if (problem[0]!=null) throw ExceptionUtils.throwRuntime(problem[0]);
				} catch (CoreException e) {
					throw e;
				} catch (Exception e) {
					throw ExceptionUtils.throwRuntime(e);
				}
				// Writes the changed document to the file, and the true flag permits overwriting.
				textFileBuffer.commit(null, true);
			} finally {
				bufferManager.disconnect(path, LocationKind.IFILE, null);				
			}
		}

		/**
		 * Runs before the AST edits are applied, so any change made here must keep the text
		 * length, or the edit offsets become wrong.
		 */
		protected void preProcessDocument(IDocument document) throws BadLocationException {
		}
		
		protected void postProcessDocument(IDocument document) {
		}

		public abstract void doModification(CompilationUnit ast) throws CoreException;
		
	}
	
	/**
	 * True only for a variable, method or class/interface declaration whose simple name equals
	 * nameToFind. Every other node kind gives false.
	 */
	public static boolean isNamed(ASTNode node,String nameToFind) {
		if (node instanceof VariableDeclaration) {
			if (((VariableDeclaration)node).getName().getIdentifier().equals(nameToFind)) return true;
		} else if (node instanceof MethodDeclaration) {
			if (((MethodDeclaration)node).getName().getIdentifier().equals(nameToFind)) return true;
		} else if (node instanceof TypeDeclaration) {
			if (((TypeDeclaration)node).getName().getIdentifier().equals(nameToFind)) return true;
		}
		return false;
	}
	
	/**
	 * Searches the whole subtree, so a method matches if one of its parameters or locals has the
	 * name, and a field declaration matches through its fragments.
	 */
	public static boolean containsItemNamed(ASTNode node,final String nameToFind) {
		final boolean[] found = { false };
		node.accept(new ASTVisitor() {
				@Override
				public void preVisit(ASTNode node) {
					super.preVisit(node);
					if (isNamed(node, nameToFind)) found[0] = true;
				}
			});
		return found[0];
	}

	/** modifies a java compilation unit's ast in a way that preserves comments, formatting, etc; 
	 * simply inserts the given code at the given location. 
	 */
	public static class ModifyCompilationUnitAstWithAddition extends ModifyCompilationUnitAst {

		/**
		 * optionalElementToFollow may be null, which means insert at the top of the type body.
		 */
		private String optionalElementToFollow, codeForClassBodyElement;
		
		public ModifyCompilationUnitAstWithAddition(String projectName, IPath packagePath, String typeName,
				String optionalElementToFollow, String codeForClassBodyElement) {
			super(projectName, packagePath, typeName);
			this.optionalElementToFollow = optionalElementToFollow;
			this.codeForClassBodyElement = codeForClassBodyElement;
		}

		/**
		 * Only the top-level types of the file are searched for typeName.
		 */
		public void doModification(CompilationUnit ast) throws CoreException {
		    AbstractTypeDeclaration type = null;
			for (Object t : ast.types()) {
				if (((AbstractTypeDeclaration)t).getName().getIdentifier().equals(typeName)) { type=(AbstractTypeDeclaration)t; break; }
			}
			if (type==null) throw new KnownRuntimeException("Could not find "+typeName+" in file.");
			
			// index ends one past the first body declaration that contains the name. For members
			// [a, b, c] following "b", index is 2, so new members go in at 2, 3 and so on, right
			// after b.
			int index = 0;
			if (optionalElementToFollow!=null) {
				boolean found = false;
				for (Object o : ((TypeDeclaration)type).bodyDeclarations()) {
					index++;
					if (containsItemNamed((ASTNode) o,optionalElementToFollow)) {
						found = true;
						break;
					}
				}
				if (!found) throw new KnownRuntimeException("Could not find item '"+optionalElementToFollow+"' in "+typeName);
			}

			// now insert new code
			ASTParser parser = ASTParser.newParser(AST.JLS3);
			// Class-body mode lets fields, methods and nested types be parsed without a
			// surrounding class.
			parser.setKind(ASTParser.K_CLASS_BODY_DECLARATIONS);
			parser.setSource(codeForClassBodyElement.toCharArray());
			parser.setResolveBindings(false);
			ASTNode newCodeOtherAst = parser.createAST(null);
			if (newCodeOtherAst instanceof TypeDeclaration) {
				// parser is stupid, so this is always produced for wrapping class body declarations
				List/*<ASTNode>*/ newCode = ASTNode.copySubtrees(ast.getAST(), ((TypeDeclaration)newCodeOtherAst).bodyDeclarations());
				for (Object codeItem: newCode) 
					type.bodyDeclarations().add(index++, codeItem);
			} else if (newCodeOtherAst instanceof Block) {
				// for blocks we expect it send us a block
				List/*<ASTNode>*/ newCode = ASTNode.copySubtrees(ast.getAST(), ((Block)newCodeOtherAst).statements());
				for (Object codeItem: newCode) 
					type.bodyDeclarations().add(index++, codeItem);
			} else {
				// this should not happen
				LOG.warning("Expected Type or Block wrapper for the following code, but got "+newCodeOtherAst.getClass().getCanonicalName()+":\n"+codeForClassBodyElement);
				// Fallback: the whole parsed node is copied and inserted as one body declaration.
				ASTNode newCode = ASTNode.copySubtree(ast.getAST(), newCodeOtherAst);
				type.bodyDeclarations().add(index, newCode);
			}
		}
	}


	/**
	 * Calls doModification(MethodDeclaration) for each method with methodName in the file's
	 * top-level types. It fails if there is none.
	 */
	public static abstract class ModifyMethodAst extends ModifyCompilationUnitAst {

		String methodName;

		public ModifyMethodAst(String projectName, IPath packagePath, String typeName, String methodName) {
			super(projectName, packagePath, typeName);
			this.methodName = methodName;
		}

		public void doModification(CompilationUnit ast) throws CoreException 
		{
			final AtomicInteger visited = new AtomicInteger();
			ast.accept(new ASTVisitor() {
				// Counts the nesting depth of class/interface declarations so that methods of
				// nested named types are skipped. endVisit still runs when visit returns false, so
				// the count stays balanced.
				int typeDepth = 0;
				
				public boolean visit(MethodDeclaration node) {
					if (methodName.equals(node.getName().getIdentifier())) {
						try {
							doModification(node);
						} catch (CoreException e) {
							// Visitor methods cannot throw CoreException, so it is wrapped to
							// leave the traversal.
							throw new RuntimeWrappedException(e);
						}
						visited.incrementAndGet();
					}
					return super.visit(node);
				}
				
				public boolean visit(TypeDeclaration node) {
					typeDepth++;
					if (typeDepth > 1) return false;
					return super.visit(node);
				}
				
				public void endVisit(TypeDeclaration node) {
					typeDepth--;
					super.endVisit(node);
				}
			});				
			// Overloads all match by name, so visited may be more than one, and only zero is an
			// error.
			if (visited.get()==0) throw new KnownRuntimeException("Method '"+methodName+"' not found");
		}
		
		public abstract void doModification(MethodDeclaration node) throws CoreException ;
	}
	
	/** modifies a java compilation unit's ast in a way that preserves comments, formatting, etc; 
	 * for the method with a given name, replaces the statements of the method's body with the given statements.
	 */
	public static class ModifyMethodBodyAstAppend extends ModifyMethodAst {

		private String newText;
		private boolean replaceTodoInLineCommentWithDone;
				
		public ModifyMethodBodyAstAppend(String projectName, IPath packagePath, String typeName, String methodName, String newText, boolean replaceTodoInLineCommentWithDone) {
			super(projectName, packagePath, typeName, methodName);
			this.newText = newText;
			this.replaceTodoInLineCommentWithDone = replaceTodoInLineCommentWithDone;
		}

		/**
		 * Remembers the matched method so that preProcessDocument can find its source range. With
		 * assertions on, a second match fails.
		 */
		MethodDeclaration foundMethod = null;
		public void doModification(MethodDeclaration node) { 
			assert foundMethod==null : "multiple methods matching "+node.getName();
			foundMethod = node;
			
			Block b = node.getBody();
			ASTParser parser = ASTParser.newParser(AST.JLS3);
			parser.setKind(ASTParser.K_STATEMENTS);
			parser.setSource(newText.toCharArray());
			parser.setResolveBindings(false);
			// In statements mode the parser returns a Block that wraps the parsed statements. The
			// matched method needs a body, because getBody is used directly.
			Block newBlockOtherAst = (Block) parser.createAST(null);
			List/*<ASTNode>*/ newStatementsThisAst = ASTNode.copySubtrees(b.getAST(), newBlockOtherAst.statements());
			// Existing statements are removed before the new ones are added, so the body ends up
			// holding only newText's statements.
			b.statements().clear();
			b.statements().addAll(newStatementsThisAst);
		}
		
		protected void preProcessDocument(IDocument document) throws BadLocationException {
			if (!replaceTodoInLineCommentWithDone) return;
			// within the matched method's text, replace every "// TODO " with "// DONE " (same length, so offsets stay valid)
			assert foundMethod!=null : "no matching method found";
			// foundMethod's offsets come from the AST parsed before any edits, and this hook runs
			// before the edits are applied, so the range is still the method's original text.
			String methodText = document.get(foundMethod.getStartPosition(), foundMethod.getLength());
			int todoStart = -1;
			while (true) {
				todoStart = methodText.indexOf("// TODO ", todoStart+1);
				if (todoStart<0) break;
				document.replace(foundMethod.getStartPosition()+todoStart, 8, "// DONE ");
			}
		}
		
	}

	/** as name implies, deletes statements in method body */
	public static class ModifyMethodBodyAstClear extends ModifyMethodAst {

		public ModifyMethodBodyAstClear(String projectName, IPath packagePath, String typeName, String methodName) {
			super(projectName, packagePath, typeName, methodName);
		}

		MethodDeclaration foundMethod = null;
		public void doModification(MethodDeclaration node) { 
			assert foundMethod==null : "multiple methods matching "+node.getName();
			foundMethod = node;
			
			Block b = node.getBody();
			// Removes all statements and leaves an empty body, with braces kept.
			b.statements().clear();
		}
		
	}
	
}
