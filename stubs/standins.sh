#!/usr/bin/env bash
# Starts the stand-ins that the app talks to in place of the real machines, runs the command
# given (the tests or the start), then stops them again:
#   - Debian's mosquitto as the MQTT broker on port 1883,
#   - servers/CloudStandIn.java for the device cloud api.calderio.io (HTTPS, port 443),
#   - servers/DataServicesStandIn.java for the geocoder, pm25.in and weather.com.cn (HTTP, port 80),
#   - servers/AirCleanerStandIn.java, the air cleaner, as another host in the network namespace
#     "aircleaner" (veth 10.213.71.1 here, 10.213.71.2 the device).
# The app reaches them through target/standins/hosts (-Djdk.net.hosts.file) and trusts the cloud's
# certificate through target/standins/truststore.jks. Logs go to target/standins/*.log.
set -u
cd "$(dirname "$0")/.."
dir=target/standins
ns=aircleaner
net=10.213.71
device_id=ac8558c1-6797-42be-bd65-17e62f0234dc
device_mac=C8:93:46:4A:00:01
paho=~/.m2/repository/org/eclipse/paho/org.eclipse.paho.client.mqttv3/1.2.5/org.eclipse.paho.client.mqttv3-1.2.5.jar
mkdir -p $dir
[ -f $paho ] || mvn -B -q dependency:get -Dartifact=org.eclipse.paho:org.eclipse.paho.client.mqttv3:1.2.5

if [ ! -f $dir/truststore.jks ]; then
	keytool -genkeypair -alias cloud -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.calderio.io \
		-ext SAN=dns:api.calderio.io -keystore $dir/cloud.jks -storepass changeit -keypass changeit
	keytool -exportcert -rfc -alias cloud -keystore $dir/cloud.jks -storepass changeit -file $dir/cloud.crt
	keytool -importcert -noprompt -alias cloud -file $dir/cloud.crt -keystore $dir/truststore.jks -storepass changeit
fi
echo "127.0.0.1 api.calderio.io api.map.baidu.com www.pm25.in www.weather.com.cn" > $dir/hosts

ip netns del $ns 2>/dev/null; ip link del aircl0 2>/dev/null
ip netns add $ns
ip link add aircl0 type veth peer name aircl1
ip link set aircl1 netns $ns
ip addr add $net.1/24 dev aircl0
ip link set aircl0 up
ip netns exec $ns ip addr add $net.2/24 dev aircl1
ip netns exec $ns ip link set aircl1 up
ip netns exec $ns ip link set lo up

pids=()
stop() {
	kill "${pids[@]}" 2>/dev/null
	wait "${pids[@]}" 2>/dev/null
	ip netns del $ns 2>/dev/null
	ip link del aircl0 2>/dev/null
}
trap stop EXIT
mosquitto -c stubs/servers/mosquitto.conf > $dir/broker.log 2>&1 & pids+=($!)
java stubs/servers/CloudStandIn.java $dir/cloud.jks changeit $device_id $device_mac > $dir/cloud.log 2>&1 & pids+=($!)
java stubs/servers/DataServicesStandIn.java > $dir/data.log 2>&1 & pids+=($!)
ip netns exec $ns java -cp $paho stubs/servers/AirCleanerStandIn.java $net.1 $device_id $device_mac $net.2 \
	> $dir/device.log 2>&1 & pids+=($!)
for port in 1883 443 80; do
	until (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; do sleep 0.2; done
done

"$@"
