package standin;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the EC2 service and for its instance metadata service. It answers the EC2 query
 * API calls the project makes (DescribeRegions, DescribeImages, DescribeKeyPairs, RunInstances,
 * DescribeInstances, CreateTags, TerminateInstances), checking each request's Signature Version 4
 * against the accounts it knows, and keeps the instances' state: an instance is "pending" when
 * launched, "running" (with its public DNS name) a boot time later, "shutting-down" when
 * terminated and "terminated" a while after. Its instances are loopback addresses of this machine
 * (127.0.0.x, where the caller runs an sshd), one instance per free address; terminating an
 * instance ends the processes started on it (those whose environment carries the instance's
 * mark, which the sshd settings below set).
 *
 * Clients reach it as their HTTPS proxy (the EC2 endpoints are fixed host names); see
 * {@link #clientJvmOptions()}. The instances reach the metadata address (169.254.169.254) through
 * it as their HTTP proxy, naming their own address as proxy user; see {@link #instanceSshdConfig()}.
 *
 * Configuration (a properties file): account.ACCESS_KEY=SECRET_KEY (one line per account),
 * imageOwner=OWNER_ID, addresses=127.0.0.2,127.0.0.3,... and per region:
 * region.NAME.images=ami-ID:IMAGE_NAME,...  region.NAME.keyPairs=NAME,...  region.NAME.securityGroups=NAME,...
 *
 * Run: java standin.Ec2StandIn port keystoreFile config.properties
 */
public class Ec2StandIn extends StandInHttpServer {

    private static final String NS = "http://ec2.amazonaws.com/doc/2016-11-15/";
    private static final String METADATA_HOST = "169.254.169.254";
    private static final String OWNER_ID = "123456789012";
    /** Marks the processes started on an instance (set by the instances' sshd), so that terminating it ends them. */
    private static final String INSTANCE_VARIABLE = "EC2_STANDIN_INSTANCE";

    private static class Instance {
        String id;
        String reservationId;
        String region;
        String imageId;
        String keyName;
        String instanceType;
        String securityGroup;
        String userData;
        String address;
        long launchTime;
        long terminateTime;
        final Map<String, String> tags = new LinkedHashMap<String, String>();
    }

    private final Properties config;
    private final TlsKeystore keystore;
    private final long bootMillis;
    private final Map<String, Instance> instances = new LinkedHashMap<String, Instance>();
    private int nextId = 1;

    public Ec2StandIn(int port, TlsKeystore keystore, Properties config, long bootMillis) throws Exception {
        super(port, keystore.serverSocketFactory());
        this.keystore = keystore;
        this.config = config;
        this.bootMillis = bootMillis;
    }

    /** The host names clients address the service by, for the stand-in's certificate. */
    public static String[] hostNames(Properties config) {
        List<String> names = new ArrayList<String>(Arrays.asList("ec2.amazonaws.com"));
        for (String region : regions(config)) names.add(endpoint(region));
        return names.toArray(new String[0]);
    }

    /** The JVM options that point a client of the EC2 service at this stand-in. */
    public String clientJvmOptions() {
        return "-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + getPort()
                + " -Djavax.net.ssl.trustStore=" + keystore.file.getAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=" + TlsKeystore.PASSWORD;
    }

    /**
     * The sshd settings that give each instance address's sessions this stand-in as HTTP proxy, so
     * that the instance reaches the metadata address here, and marks the processes started there
     * (sshd_config Match blocks, to append).
     */
    public String instanceSshdConfig() {
        StringBuilder result = new StringBuilder();
        for (String address : addresses()) {
            result.append("Match LocalAddress ").append(address).append("\n")
                    .append("    SetEnv http_proxy=http://").append(address).append("@127.0.0.1:").append(getPort())
                    .append(" ").append(INSTANCE_VARIABLE).append("=").append(instanceMark(address)).append("\n");
        }
        return result.toString();
    }

    /** The state name of each instance, by instance id, as it is now. */
    public synchronized Map<String, String> getInstanceStates() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Instance instance : instances.values()) result.put(instance.id, state(instance));
        return result;
    }

    @Override
    protected synchronized Response handle(Request request) throws Exception {
        if (METADATA_HOST.equals(request.host)) {
            return metadata(request);
        }
        Map<String, String> params = request.params();
        String[] scope = authorizationScope(request);
        if (scope == null) {
            return error(401, "AuthFailure", "AWS was not able to validate the provided access credentials");
        }
        String secret = config.getProperty("account." + scope[0]);
        if (secret == null) {
            return error(401, "AuthFailure", "AWS was not able to validate the provided access credentials");
        }
        // This stub never checks x-amz-date against the clock or that the scope's service is ec2.
        // EC2 rejects requests whose date is too far off and credentials scoped to another
        // service.
        if (!signatureMatches(request, secret)) {
            return error(403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided. Check your AWS Secret Access Key and signing method.");
        }
        String region = scope[2];
        if (!regions(config).contains(region)) {
            return error(401, "AuthFailure", "AWS was not able to validate the provided access credentials");
        }
        String action = params.get("Action");
        if ("DescribeRegions".equals(action)) return describeRegions(params);
        if ("DescribeImages".equals(action)) return describeImages(region, params);
        if ("DescribeKeyPairs".equals(action)) return describeKeyPairs(region, params);
        if ("RunInstances".equals(action)) return runInstances(region, params);
        if ("DescribeInstances".equals(action)) return describeInstances(region, params);
        if ("CreateTags".equals(action)) return createTags(region, params);
        if ("TerminateInstances".equals(action)) return terminateInstances(region, params);
        return error(400, "InvalidAction", "The action " + action + " is not valid for this web service.");
    }

    private Response describeRegions(Map<String, String> params) {
        List<String> wanted = list(params, "RegionName");
        StringBuilder items = new StringBuilder();
        for (String region : regions(config)) {
            if (!wanted.isEmpty() && !wanted.contains(region)) continue;
            items.append("<item><regionName>").append(region).append("</regionName><regionEndpoint>").append(endpoint(region)).append("</regionEndpoint></item>");
        }
        return ok("DescribeRegionsResponse", "<regionInfo>" + items + "</regionInfo>");
    }

    private Response describeImages(String region, Map<String, String> params) {
        // Filter.N parameters are ignored in this stub, unlike EC2, which narrows the images by
        // them. Only Owner.N and ImageId.N narrow the result here.
        List<String> owners = list(params, "Owner");
        List<String> ids = list(params, "ImageId");
        String owner = config.getProperty("imageOwner", OWNER_ID);
        StringBuilder items = new StringBuilder();
        for (Map.Entry<String, String> image : images(region).entrySet()) {
            if (!owners.isEmpty() && !owners.contains(owner)) continue;
            if (!ids.isEmpty() && !ids.contains(image.getKey())) continue;
            items.append("<item><imageId>").append(image.getKey()).append("</imageId><imageLocation>").append(owner).append("/").append(xml(image.getValue()))
                    .append("</imageLocation><imageState>available</imageState><imageOwnerId>").append(owner)
                    .append("</imageOwnerId><isPublic>false</isPublic><architecture>x86_64</architecture><imageType>machine</imageType><name>")
                    .append(xml(image.getValue())).append("</name><description>").append(xml(image.getValue()))
                    .append("</description><rootDeviceType>ebs</rootDeviceType></item>");
        }
        return ok("DescribeImagesResponse", "<imagesSet>" + items + "</imagesSet>");
    }

    private Response describeKeyPairs(String region, Map<String, String> params) {
        List<String> wanted = list(params, "KeyName");
        List<String> known = names(region, "keyPairs");
        StringBuilder items = new StringBuilder();
        for (String name : wanted) {
            if (!known.contains(name)) return error(400, "InvalidKeyPair.NotFound", "The key pair '" + name + "' does not exist");
        }
        for (String name : known) {
            if (wanted.isEmpty() || wanted.contains(name)) items.append("<item><keyName>").append(xml(name)).append("</keyName></item>");
        }
        return ok("DescribeKeyPairsResponse", "<keySet>" + items + "</keySet>");
    }

    private Response runInstances(String region, Map<String, String> params) {
        String imageId = params.get("ImageId");
        if (!images(region).containsKey(imageId)) {
            return error(400, "InvalidAMIID.NotFound", "The image id '[" + imageId + "]' does not exist");
        }
        String keyName = params.get("KeyName");
        if (keyName != null && !names(region, "keyPairs").contains(keyName)) {
            return error(400, "InvalidKeyPair.NotFound", "The key pair '" + keyName + "' does not exist");
        }
        // Only the first security group name is read. SecurityGroup.2 onward and SecurityGroupId.N
        // are ignored here, unlike EC2, which applies every group given.
        String group = params.get("SecurityGroup.1");
        if (group != null && !names(region, "securityGroups").contains(group)) {
            return error(400, "InvalidGroup.NotFound", "The security group '" + group + "' does not exist");
        }
        int min = Integer.parseInt(params.get("MinCount"));
        int max = Integer.parseInt(params.get("MaxCount"));
        List<String> free = freeAddresses();
        if (free.size() < min) {
            return error(400, "InsufficientInstanceCapacity", "We currently do not have sufficient capacity in the Availability Zone you requested.");
        }
        String reservationId = String.format("r-%017x", nextId);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < Math.min(max, free.size()); i++) {
            Instance instance = new Instance();
            instance.id = String.format("i-%017x", nextId++);
            instance.reservationId = reservationId;
            instance.region = region;
            instance.imageId = imageId;
            instance.keyName = keyName;
            instance.instanceType = params.get("InstanceType") != null ? params.get("InstanceType") : "m1.small";
            instance.securityGroup = group != null ? group : "default";
            instance.userData = params.get("UserData");
            instance.address = free.get(i);
            instance.launchTime = System.currentTimeMillis();
            instances.put(instance.id, instance);
            items.append(instanceXml(instance));
        }
        return ok("RunInstancesResponse", "<reservationId>" + reservationId + "</reservationId><ownerId>" + OWNER_ID + "</ownerId>"
                + "<groupSet><item><groupName>" + xml(group != null ? group : "default") + "</groupName></item></groupSet><instancesSet>" + items + "</instancesSet>");
    }

    private Response describeInstances(String region, Map<String, String> params) {
        // Filter.N parameters are ignored here, unlike EC2, which narrows the instances by them.
        // Only InstanceId.N narrows the result in this stub.
        List<String> ids = list(params, "InstanceId");
        for (String id : ids) {
            if (!inRegion(id, region)) return error(400, "InvalidInstanceID.NotFound", "The instance ID '" + id + "' does not exist");
        }
        Map<String, StringBuilder> reservations = new LinkedHashMap<String, StringBuilder>();
        for (Instance instance : instances.values()) {
            if (!instance.region.equals(region) || (!ids.isEmpty() && !ids.contains(instance.id))) continue;
            if (!reservations.containsKey(instance.reservationId)) reservations.put(instance.reservationId, new StringBuilder());
            reservations.get(instance.reservationId).append(instanceXml(instance));
        }
        StringBuilder items = new StringBuilder();
        for (Map.Entry<String, StringBuilder> reservation : reservations.entrySet()) {
            items.append("<item><reservationId>").append(reservation.getKey()).append("</reservationId><ownerId>").append(OWNER_ID)
                    .append("</ownerId><groupSet/><instancesSet>").append(reservation.getValue()).append("</instancesSet></item>");
        }
        return ok("DescribeInstancesResponse", "<reservationSet>" + items + "</reservationSet>");
    }

    private Response createTags(String region, Map<String, String> params) {
        List<String> ids = list(params, "ResourceId");
        for (String id : ids) {
            // Only instance IDs are accepted as resources in this stub. EC2 also tags images,
            // security groups and other resource types.
            if (!inRegion(id, region)) return error(400, "InvalidID", "The ID '" + id + "' is not valid");
        }
        for (String id : ids) {
            for (int n = 1; params.containsKey("Tag." + n + ".Key"); n++) {
                String value = params.get("Tag." + n + ".Value");
                instances.get(id).tags.put(params.get("Tag." + n + ".Key"), value != null ? value : "");
            }
        }
        return ok("CreateTagsResponse", "<return>true</return>");
    }

    private Response terminateInstances(String region, Map<String, String> params) {
        List<String> ids = list(params, "InstanceId");
        for (String id : ids) {
            if (!inRegion(id, region)) return error(400, "InvalidInstanceID.NotFound", "The instance ID '" + id + "' does not exist");
        }
        StringBuilder items = new StringBuilder();
        for (String id : ids) {
            Instance instance = instances.get(id);
            String previous = state(instance);
            if (instance.terminateTime == 0) {
                instance.terminateTime = System.currentTimeMillis();
                shutDown(instance.address);
            }
            items.append("<item><instanceId>").append(id).append("</instanceId>").append(stateXml("currentState", state(instance)))
                    .append(stateXml("previousState", previous)).append("</item>");
        }
        return ok("TerminateInstancesResponse", "<instancesSet>" + items + "</instancesSet>");
    }

    /** Terminates every instance still there (their processes end). */
    @Override
    public synchronized void stop() throws java.io.IOException {
        for (Instance instance : instances.values()) {
            if (instance.terminateTime == 0) {
                instance.terminateTime = System.currentTimeMillis();
                shutDown(instance.address);
            }
        }
        super.stop();
    }

    private String instanceMark(String address) {
        return getPort() + "/" + address;
    }

    /** Ends the processes started on the instance at the address: those whose environment carries its mark. */
    private void shutDown(String address) {
        byte[] mark = ("\0" + INSTANCE_VARIABLE + "=" + instanceMark(address) + "\0").getBytes(StandardCharsets.UTF_8);
        File[] processes = new File("/proc").listFiles();
        for (File process : processes != null ? processes : new File[0]) {
            if (!process.getName().matches("\\d+")) continue;
            try {
                byte[] environ = java.nio.file.Files.readAllBytes(new File(process, "environ").toPath());
                byte[] padded = new byte[environ.length + 1];
                System.arraycopy(environ, 0, padded, 1, environ.length);
                if (new String(padded, StandardCharsets.ISO_8859_1).contains(new String(mark, StandardCharsets.ISO_8859_1))) {
                    ProcessHandle.of(Long.parseLong(process.getName())).ifPresent(ProcessHandle::destroy);
                }
            } catch (java.io.IOException e) {
                // gone meanwhile, or not ours to read
            }
        }
    }

    /** The metadata service, for the instance whose address the request names as proxy user. */
    private Response metadata(Request request) {
        String user = null;
        String authorization = request.header("proxy-authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            user = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":")[0];
        }
        Instance instance = null;
        for (Instance contender : instances.values()) {
            if (contender.address.equals(user) && !"terminated".equals(state(contender))) instance = contender;
        }
        if (instance == null) {
            return new Response(404, "text/plain", "Not Found");
        }
        if ("/latest/user-data".equals(request.path) && instance.userData != null) {
            return new Response(200, "application/octet-stream", new String(Base64.getDecoder().decode(instance.userData), StandardCharsets.UTF_8));
        }
        if ("/latest/meta-data/instance-id".equals(request.path)) {
            return new Response(200, "text/plain", instance.id);
        }
        if ("/latest/meta-data/public-hostname".equals(request.path) || "/latest/meta-data/local-ipv4".equals(request.path)) {
            return new Response(200, "text/plain", instance.address);
        }
        // Every other metadata path, including the IMDSv2 token request, gets 404 in this stub.
        // The real metadata service answers them.
        return new Response(404, "text/plain", "Not Found");
    }

    private String state(Instance instance) {
        long now = System.currentTimeMillis();
        if (instance.terminateTime != 0) {
            return now - instance.terminateTime < bootMillis ? "shutting-down" : "terminated";
        }
        return now - instance.launchTime < bootMillis ? "pending" : "running";
    }

    private static String stateXml(String element, String state) {
        int code = "pending".equals(state) ? 0 : "running".equals(state) ? 16 : "shutting-down".equals(state) ? 32 : 48;
        return "<" + element + "><code>" + code + "</code><name>" + state + "</name></" + element + ">";
    }

    private String instanceXml(Instance instance) {
        String state = state(instance);
        boolean running = "running".equals(state);
        StringBuilder tags = new StringBuilder();
        for (Map.Entry<String, String> tag : instance.tags.entrySet()) {
            tags.append("<item><key>").append(xml(tag.getKey())).append("</key><value>").append(xml(tag.getValue())).append("</value></item>");
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Every instance gets amiLaunchIndex 0 here, whereas EC2 numbers the instances of one
        // launch 0, 1, 2, and so on.
        return "<item><instanceId>" + instance.id + "</instanceId><imageId>" + instance.imageId + "</imageId>" + stateXml("instanceState", state)
                + "<privateDnsName>" + instance.address + "</privateDnsName><dnsName>" + (running ? instance.address : "") + "</dnsName>"
                + (instance.keyName != null ? "<keyName>" + xml(instance.keyName) + "</keyName>" : "")
                + "<amiLaunchIndex>0</amiLaunchIndex><instanceType>" + xml(instance.instanceType) + "</instanceType><launchTime>"
                + iso.format(new Date(instance.launchTime)) + "</launchTime><placement><availabilityZone>" + instance.region + "a</availabilityZone></placement>"
                + "<privateIpAddress>" + instance.address + "</privateIpAddress>" + (running ? "<ipAddress>" + instance.address + "</ipAddress>" : "")
                + "<groupSet><item><groupName>" + xml(instance.securityGroup) + "</groupName></item></groupSet>"
                + "<tagSet>" + tags + "</tagSet></item>";
    }

    private boolean inRegion(String id, String region) {
        return instances.containsKey(id) && instances.get(id).region.equals(region);
    }

    private List<String> addresses() {
        return names("addresses");
    }

    private List<String> freeAddresses() {
        List<String> free = new ArrayList<String>(addresses());
        for (Instance instance : instances.values()) {
            if (!"terminated".equals(state(instance))) free.remove(instance.address);
        }
        return free;
    }

    private static Set<String> regions(Properties config) {
        Set<String> result = new LinkedHashSet<String>();
        for (String key : config.stringPropertyNames()) {
            if (key.startsWith("region.")) result.add(key.substring("region.".length(), key.lastIndexOf('.')));
        }
        return result;
    }

    private static String endpoint(String region) {
        return "ec2." + region + ".amazonaws.com";
    }

    private Map<String, String> images(String region) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (String image : names(region, "images")) {
            int colon = image.indexOf(':');
            result.put(image.substring(0, colon), image.substring(colon + 1));
        }
        return result;
    }

    private List<String> names(String region, String kind) {
        return names("region." + region + "." + kind);
    }

    private List<String> names(String key) {
        List<String> result = new ArrayList<String>();
        for (String name : config.getProperty(key, "").split(",")) {
            if (!name.trim().isEmpty()) result.add(name.trim());
        }
        return result;
    }

    /** The values of the numbered parameters Name.1, Name.2, ... */
    private static List<String> list(Map<String, String> params, String name) {
        List<String> result = new ArrayList<String>();
        for (int n = 1; params.containsKey(name + "." + n); n++) result.add(params.get(name + "." + n));
        return result;
    }

    /** Access key, date, region and service of the request's AWS4-HMAC-SHA256 credential; null if it has none. */
    private static String[] authorizationScope(Request request) {
        String authorization = request.header("authorization");
        if (authorization == null || !authorization.startsWith("AWS4-HMAC-SHA256 ")) return null;
        String credential = field(authorization, "Credential");
        return credential == null ? null : credential.split("/");
    }

    private static String field(String authorization, String name) {
        for (String part : authorization.substring("AWS4-HMAC-SHA256 ".length()).split(",")) {
            String[] pair = part.trim().split("=", 2);
            if (pair[0].equals(name) && pair.length == 2) return pair[1];
        }
        return null;
    }

    /** Computes the request's Signature Version 4 with the secret key and compares it with the one sent. */
    private static boolean signatureMatches(Request request, String secret) throws Exception {
        String authorization = request.header("authorization");
        String[] scope = field(authorization, "Credential").split("/");
        String signedHeaders = field(authorization, "SignedHeaders");
        StringBuilder canonicalHeaders = new StringBuilder();
        for (String name : signedHeaders.split(";")) {
            String value = request.header(name);
            canonicalHeaders.append(name).append(":").append(value == null ? "" : value.trim().replaceAll("\\s+", " ")).append("\n");
        }
        TreeMap<String, String> query = new TreeMap<String, String>();
        for (String pair : request.query.split("&")) {
            if (pair.isEmpty()) continue;
            String[] nameValue = pair.split("=", 2);
            query.put(encode(URLDecoder.decode(nameValue[0], "UTF-8")), encode(nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : ""));
        }
        StringBuilder canonicalQuery = new StringBuilder();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            canonicalQuery.append(canonicalQuery.length() > 0 ? "&" : "").append(entry.getKey()).append("=").append(entry.getValue());
        }
        String canonicalRequest = request.method + "\n" + request.path + "\n" + canonicalQuery + "\n" + canonicalHeaders + "\n"
                + signedHeaders + "\n" + hex(MessageDigest.getInstance("SHA-256").digest(request.body));
        String stringToSign = "AWS4-HMAC-SHA256\n" + request.header("x-amz-date") + "\n" + scope[1] + "/" + scope[2] + "/" + scope[3] + "/" + scope[4] + "\n"
                + hex(MessageDigest.getInstance("SHA-256").digest(canonicalRequest.getBytes(StandardCharsets.UTF_8)));
        byte[] key = hmac(("AWS4" + secret).getBytes(StandardCharsets.UTF_8), scope[1]);
        key = hmac(hmac(hmac(key, scope[2]), scope[3]), "aws4_request");
        return hex(hmac(key, stringToSign)).equals(field(authorization, "Signature"));
    }

    private static String encode(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) result.append(String.format("%02x", b));
        return result.toString();
    }

    private static Response ok(String element, String content) {
        return new Response(200, "text/xml;charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + element + " xmlns=\"" + NS + "\"><requestId>"
                + java.util.UUID.randomUUID() + "</requestId>" + content + "</" + element + ">");
    }

    private static Response error(int status, String code, String message) {
        return new Response(status, "text/xml;charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response><Errors><Error><Code>" + code
                + "</Code><Message>" + xml(message) + "</Message></Error></Errors><RequestID>" + java.util.UUID.randomUUID() + "</RequestID></Response>");
    }

    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        try (FileInputStream in = new FileInputStream(args[2])) {
            config.load(in);
        }
        Ec2StandIn standIn = new Ec2StandIn(Integer.parseInt(args[0]), new TlsKeystore(new File(args[1]), hostNames(config)), config, 2000);
        System.out.println("EC2 stand-in on 127.0.0.1:" + standIn.getPort() + " serving regions " + regions(config) + " with instances at " + standIn.addresses()
                + "; clients use: " + standIn.clientJvmOptions() + "\nInstances' sshd_config:\n" + standIn.instanceSshdConfig());
        Thread.currentThread().join();
    }
}
