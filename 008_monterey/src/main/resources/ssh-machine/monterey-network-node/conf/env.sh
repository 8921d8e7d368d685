# This machine's java, the project's classpath and JVM options, read by the scripts.
# The ssh deployment test writes its own copy when it installs the node homes.
JAVA=java
CLASSPATH=/opt/monterey/lib/*
JAVA_OPTS=
