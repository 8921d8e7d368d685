package standin.jclouds;

import java.net.URI;
import java.util.Properties;

import org.jclouds.apis.ApiMetadata;
import org.jclouds.apis.internal.BaseApiMetadata;
import org.jclouds.compute.ComputeServiceContext;

/**
 * Stand-in for a jclouds compute provider: the jclouds api "standin-ec2", whose nodes are the
 * instances of the EC2 service at jclouds.endpoint (the stand-in EC2 service, {@link standin.Ec2StandIn}),
 * reached with the account's access key (identity) and secret key (credential). Its locations
 * are the service's regions, its images the regions' images; nodes are logged in to as root at
 * their address on the port jclouds.standin-ec2.login-port (where the machine's sshd listens).
 * Found by jclouds through META-INF/services/org.jclouds.apis.ApiMetadata.
 */
public class Ec2StandInApiMetadata extends BaseApiMetadata {

    public static final String LOGIN_PORT = "jclouds.standin-ec2.login-port";

    public Ec2StandInApiMetadata() {
        this(new Builder());
    }

    protected Ec2StandInApiMetadata(Builder builder) {
        super(builder);
    }

    @Override
    public Builder toBuilder() {
        return new Builder().fromApiMetadata(this);
    }

    public static class Builder extends BaseApiMetadata.Builder<Builder> {

        protected Builder() {
            Properties properties = BaseApiMetadata.defaultProperties();
            properties.setProperty(LOGIN_PORT, "22");
            id("standin-ec2")
                    .name("EC2 service stand-in")
                    .identityName("Access Key ID")
                    .credentialName("Secret Access Key")
                    .defaultEndpoint("http://127.0.0.1:8773")
                    .documentation(URI.create("http://127.0.0.1/"))
                    .defaultProperties(properties)
                    .view(ComputeServiceContext.class)
                    .defaultModule(Ec2StandInComputeServiceContextModule.class);
        }

        @Override
        public Ec2StandInApiMetadata build() {
            return new Ec2StandInApiMetadata(this);
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public Builder fromApiMetadata(ApiMetadata in) {
            super.fromApiMetadata(in);
            return this;
        }
    }
}
