// Deploys the HelloCloud example (016) with its bundle to the management node on localhost:8080, through
// the project's DeploymentWebProxy (README, OSGi starts): jshell -q --class-path "target/classes:$(cat target/classpath.txt)" osgi/deploy-hellocloud.jsh
var gson = new com.soltator.monterey.network.control.plane.GsonSerializer(com.soltator.util.javalang.ClassLoadingContext.Defaults.getDefaultClassLoadingContext()).getGson();
var login = new com.soltator.util.web.client.CredentialsConfig("admin", "password", com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants.HTTP_AUTH.REALM, com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants.HTTP_AUTH.METHOD);
var descriptor = com.soltator.monterey.network.control.deployment.DescriptorLoader.loadDescriptor("016_noapisimple/src/main/resources/HelloCloudAppDescriptor.conf");
var bundles = com.soltator.util.osgi.BundleSet.fromFiles(java.util.List.of(new java.io.File("target/osgi/bundles/com.soltator.monterey.example.noapisimple-1.0.0.jar")));
System.out.println("deployed: " + new com.soltator.monterey.network.control.plane.web.DeploymentWebProxy("http://localhost:8080", gson, login).deployApplication(descriptor, bundles));
/exit
