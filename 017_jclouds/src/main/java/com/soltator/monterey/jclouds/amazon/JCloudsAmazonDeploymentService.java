/*
 * Specialises the jclouds deployment service for Amazon by supplying three hooks. It appends the
 * account's access key pair to root's bash profile as exported variables and sources it. It reads
 * the public hostname from the instance metadata endpoint, and it selects images by description
 * rather than name.
 */
package com.soltator.monterey.jclouds.amazon;

import com.soltator.monterey.jclouds.deploymentservice.JCloudsAccountConfig;
import com.soltator.monterey.jclouds.deploymentservice.JCloudsDeploymentService;

import java.util.Arrays;

import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.scriptbuilder.domain.Statement;
import org.jclouds.scriptbuilder.domain.Statements;

/**
 * Allows remote Amazon machine to access other Amazon services, e.g. S3.
 */
public class JCloudsAmazonDeploymentService extends JCloudsDeploymentService {

    @Override
    protected Statement customStatementInRunApp(JCloudsAccountConfig conf) {
        // The append must come before the source step so that the running shell sees both
        // variables, and later login shells pick them up from the profile.
        return Statements.newStatementList(Statements.appendFile(
                "/root/.bash_profile",
                Arrays.asList("export AWS_ACCESS_KEY_ID="
                        + conf.getPublicAccessKey(),
                        "export AWS_SECRET_ACCESS_KEY="
                                + conf.getSecretAccessKey())),
                Statements.exec("source /root/.bash_profile"));
    }

    @Override
    protected String customScriptSnippetForHostnameRetrieval(NodeMetadata node) {
        // The backticks make this a command substitution when the snippet is embedded in a shell
        // script, and --retry 20 repeats transient curl failures.
        return "`curl --silent --retry 20 http://169.254.169.254/latest/meta-data/public-hostname`";
    }

    @Override
    protected JCloudsAccountConfig.ImagePatternType getImagePatternType() {
        // The image pattern is applied to the image description for this provider.
        return JCloudsAccountConfig.ImagePatternType.DESCRIPTION;
    }

}
