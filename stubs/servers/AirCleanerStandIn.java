// Stands in for the air cleaner (the Wi-Fi device the app adds and drives), as a plain
// program on its own host: it answers the app's UDP discovery ("mxchip!" on port 4002) with
// "<mac>,<ip>", its UDP activation (device_activate on port 4003) with a {"code": ...} reply, and
// its MQTT commands on "<deviceId>/in" with {"action": ..., "data": ...} reports on
// "<deviceId>/out", keeping a real state (power, mode, speed, wind, timer, pm, odor, sieves).
//
// Run with the JDK's source launcher and the Paho client on the class path:
//   java -cp org.eclipse.paho.client.mqttv3-1.2.5.jar AirCleanerStandIn.java \
//       <brokerHost> <deviceId> <mac> <ip>
// Every event is printed as one line on stdout.

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class AirCleanerStandIn {

	static final int DISCOVERY_PORT = 4002;
	static final int ACTIVATION_PORT = 4003;
	static final String DISCOVERY_KEY = "mxchip!";

	// Values the app's device screen knows (Const.modelMap, Const.speedMap, Const.windMap).
	static final Set<String> POWER_VALUES = Set.of("open", "close");
	static final Set<String> MODE_VALUES = Set.of("automatic", "silent", "manual", "jingyan");
	static final Set<String> SPEED_VALUES = Set.of("slowspeed", "lowspeed", "midspeed", "highspeed", "vhighspeed");
	static final Set<String> WIND_VALUES = Set.of("open", "close");

	static String deviceId;
	static String mac;
	static String ip;
	static MqttClient client;

	// Device state, reported in this order on "status current". Only touched on the worker thread.
	static final Map<String, String> state = new LinkedHashMap<>();

	// Activation: the password and login of the first successful activation.
	static String activatedPass;
	static String activatedLogin;

	// All MQTT handling runs here, one message after another.
	static final ExecutorService worker = Executors.newSingleThreadExecutor();
	static final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
	static ScheduledFuture<?> powerOffTimer;

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: AirCleanerStandIn <brokerHost> <deviceId> <mac> <ip>");
			System.exit(2);
		}
		String brokerHost = args[0];
		deviceId = args[1];
		mac = args[2];
		ip = args[3];

		state.put("power", "open");
		state.put("mode", "automatic");
		state.put("speed", "midspeed");
		state.put("wind", "close");
		state.put("timer", "0");
		state.put("pm", "35");
		state.put("odor", "150");
		state.put("sieve1", "no");
		state.put("sieve2", "no");
		state.put("sieve3", "yes");

		log("device " + deviceId + " mac " + mac + " ip " + ip + " state " + state);

		startUdp(DISCOVERY_PORT, AirCleanerStandIn::onDiscovery);
		startUdp(ACTIVATION_PORT, AirCleanerStandIn::onActivation);
		startMqtt("tcp://" + brokerHost + ":1883");
	}

	// ---------------------------------------------------------------- log

	static synchronized void log(String line) {
		System.out.println(line);
		System.out.flush();
	}

	// ---------------------------------------------------------------- MQTT

	static void startMqtt(String serverUri) throws MqttException, InterruptedException {
		client = new MqttClient(serverUri, deviceId, new MemoryPersistence());
		client.setCallback(new MqttCallbackExtended() {
			@Override
			public void connectComplete(boolean reconnect, String uri) {
				log("mqtt connected " + uri + (reconnect ? " (reconnect)" : ""));
				// Subscribing blocks until the broker answers, so it is not done on Paho's callback
				// thread.
				worker.execute(AirCleanerStandIn::subscribe);
			}

			@Override
			public void connectionLost(Throwable cause) {
				log("mqtt connection lost: " + cause);
			}

			@Override
			public void messageArrived(String topic, MqttMessage message) {
				String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
				worker.execute(() -> onMqttMessage(topic, payload));
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		MqttConnectOptions options = new MqttConnectOptions();
		options.setAutomaticReconnect(true);
		options.setCleanSession(true);
		// Paho only reconnects by itself after a first successful connect, so the first one is
		// retried here until the broker is up.
		while (true) {
			try {
				client.connect(options);
				return;
			} catch (MqttException e) {
				log("mqtt connect to " + serverUri + " failed: " + e.getMessage() + "; retrying");
				Thread.sleep(1000);
			}
		}
	}

	static void subscribe() {
		String topic = deviceId + "/in";
		try {
			client.subscribe(topic, 0);
			log("mqtt subscribed " + topic);
		} catch (MqttException e) {
			log("mqtt subscribe " + topic + " failed: " + e);
		}
	}

	static void report(String action, String data) {
		String topic = deviceId + "/out";
		String payload = "{\"action\":\"" + escape(action) + "\",\"data\":\"" + escape(data) + "\"}";
		try {
			client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 0, false);
			log("mqtt out: " + topic + " " + payload);
		} catch (MqttException e) {
			log("mqtt out failed: " + topic + " " + payload + ": " + e);
		}
	}

	static void onMqttMessage(String topic, String payload) {
		log("mqtt in: " + topic + " " + payload);
		if (payload.trim().equals("is online")) {
			// FragmentIndex marks a device online on any message on "<id>/out".
			report("power", state.get("power"));
			return;
		}
		Object parsed;
		try {
			parsed = new Json(payload).parse();
		} catch (RuntimeException e) {
			log("mqtt ignored (not JSON: " + e.getMessage() + ")");
			return;
		}
		if (!(parsed instanceof Map)) {
			log("mqtt ignored (not a JSON object)");
			return;
		}
		Map<?, ?> command = (Map<?, ?>) parsed;
		Object actionValue = command.get("action");
		Object dataValue = command.get("data");
		String action = actionValue == null ? null : actionValue.toString();
		String data = dataValue == null ? null : dataValue.toString();
		if (action == null || data == null) {
			log("mqtt ignored (no action or data)");
			return;
		}
		switch (action) {
		case "status":
			if (data.equals("current")) {
				for (Map.Entry<String, String> entry : state.entrySet()) {
					report(entry.getKey(), entry.getValue());
				}
			} else {
				log("mqtt ignored (unknown status " + data + ")");
			}
			break;
		case "power":
			if (accept(action, data, POWER_VALUES)) {
				set("power", data);
			}
			break;
		case "mode":
			if (accept(action, data, MODE_VALUES)) {
				set("mode", data);
				// The app shows the highest speed for the smoke mode and the lowest for silent
				// without sending a speed command, so the device changes its speed itself.
				if (data.equals("jingyan")) {
					set("speed", "vhighspeed");
				} else if (data.equals("silent")) {
					set("speed", "slowspeed");
				}
			}
			break;
		case "speed":
			if (accept(action, data, SPEED_VALUES)) {
				set("speed", data);
				// A speed chosen by hand puts the device in manual mode (the app shows it so).
				set("mode", "manual");
			}
			break;
		case "wind":
			if (accept(action, data, WIND_VALUES)) {
				set("wind", data);
			}
			break;
		case "timer":
			int hours;
			try {
				hours = Integer.parseInt(data);
			} catch (NumberFormatException e) {
				hours = -1;
			}
			if (hours < 0) {
				log("mqtt ignored (bad timer value " + data + ")");
				break;
			}
			setTimer(hours);
			break;
		default:
			log("mqtt ignored (unknown action " + action + ")");
		}
	}

	static boolean accept(String action, String data, Set<String> values) {
		if (values.contains(data)) {
			return true;
		}
		log("mqtt ignored (bad " + action + " value " + data + ")");
		return false;
	}

	// Stores the value and reports it, even when it did not change (the app waits for the echo).
	static void set(String key, String value) {
		state.put(key, value);
		report(key, value);
	}

	// A timer of N hours turns the power off after N hours; 0 cancels it.
	static void setTimer(int hours) {
		if (powerOffTimer != null) {
			powerOffTimer.cancel(false);
			powerOffTimer = null;
		}
		if (hours > 0) {
			powerOffTimer = clock.schedule(() -> worker.execute(() -> {
				log("timer expired after " + hours + " h");
				powerOffTimer = null;
				set("power", "close");
				set("timer", "0");
			}), hours, TimeUnit.HOURS);
		}
		set("timer", String.valueOf(hours));
	}

	// ---------------------------------------------------------------- UDP

	interface UdpHandler {
		String answer(String request);
	}

	static void startUdp(int port, UdpHandler handler) throws Exception {
		DatagramSocket socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.setBroadcast(true);
		socket.bind(new InetSocketAddress("0.0.0.0", port));
		log("udp " + port + " listening");
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[2048];
			while (true) {
				try {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
					SocketAddress sender = packet.getSocketAddress();
					log("udp " + port + " from " + show(sender) + ": " + request);
					String reply = handler.answer(request);
					if (reply == null) {
						continue;
					}
					byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
					socket.send(new DatagramPacket(bytes, bytes.length, sender));
					log("udp " + port + " reply to " + show(sender) + ": " + reply);
				} catch (Exception e) {
					log("udp " + port + " error: " + e);
				}
			}
		}, "udp-" + port);
		thread.start();
	}

	static String show(SocketAddress address) {
		InetSocketAddress inet = (InetSocketAddress) address;
		return inet.getAddress().getHostAddress() + ":" + inet.getPort();
	}

	static String onDiscovery(String request) {
		if (!request.trim().equals(DISCOVERY_KEY)) {
			log("udp " + DISCOVERY_PORT + " ignored (not the discovery key)");
			return null;
		}
		return mac + "," + ip;
	}

	static synchronized String onActivation(String request) {
		Object parsed;
		try {
			parsed = new Json(request).parse();
		} catch (RuntimeException e) {
			log("udp " + ACTIVATION_PORT + " ignored (not JSON: " + e.getMessage() + ")");
			return null;
		}
		if (!(parsed instanceof Map) || !"device_activate".equals(((Map<?, ?>) parsed).get("action"))
				|| !(((Map<?, ?>) parsed).get("data") instanceof Map)) {
			log("udp " + ACTIVATION_PORT + " ignored (not a device_activate request)");
			return null;
		}
		Map<?, ?> data = (Map<?, ?>) ((Map<?, ?>) parsed).get("data");
		String login = String.valueOf(data.get("login_id"));
		Object passValue = data.get("pass");
		if (passValue == null) {
			log("udp " + ACTIVATION_PORT + " ignored (no pass)");
			return null;
		}
		String pass = passValue.toString();
		if (activatedPass == null) {
			activatedPass = pass;
			activatedLogin = login;
			log("activated by " + login);
			return "{\"code\":\"200\",\"msg\":\"activate success\"}";
		}
		if (activatedPass.equals(pass)) {
			log("already activated by " + activatedLogin + ", same password (from " + login + ")");
			return "{\"code\":\"300\",\"msg\":\"already activated\"}";
		}
		log("already activated by " + activatedLogin + ", wrong password (from " + login + ")");
		return "{\"code\":\"201\",\"msg\":\"wrong password\"}";
	}

	// ---------------------------------------------------------------- JSON

	static String escape(String text) {
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray()) {
			switch (c) {
			case '"': out.append("\\\""); break;
			case '\\': out.append("\\\\"); break;
			case '\n': out.append("\\n"); break;
			case '\r': out.append("\\r"); break;
			case '\t': out.append("\\t"); break;
			default:
				if (c < 0x20) {
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
			}
		}
		return out.toString();
	}

	// A small JSON reader: objects become maps, arrays lists, numbers their text as a Double or
	// Long, strings strings, true/false Booleans and null null.
	static class Json {
		final String text;
		int pos;

		Json(String text) {
			this.text = text;
		}

		Object parse() {
			Object value = value();
			space();
			if (pos != text.length()) {
				throw new RuntimeException("trailing text at " + pos);
			}
			return value;
		}

		void space() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}

		char peek() {
			space();
			if (pos >= text.length()) {
				throw new RuntimeException("unexpected end");
			}
			return text.charAt(pos);
		}

		void expect(char c) {
			if (peek() != c) {
				throw new RuntimeException("expected " + c + " at " + pos);
			}
			pos++;
		}

		Object value() {
			char c = peek();
			if (c == '{') {
				return object();
			}
			if (c == '[') {
				return array();
			}
			if (c == '"') {
				return string();
			}
			if (text.startsWith("true", pos)) {
				pos += 4;
				return Boolean.TRUE;
			}
			if (text.startsWith("false", pos)) {
				pos += 5;
				return Boolean.FALSE;
			}
			if (text.startsWith("null", pos)) {
				pos += 4;
				return null;
			}
			return number();
		}

		Map<String, Object> object() {
			Map<String, Object> map = new LinkedHashMap<>();
			expect('{');
			if (peek() == '}') {
				pos++;
				return map;
			}
			while (true) {
				if (peek() != '"') {
					throw new RuntimeException("expected a key at " + pos);
				}
				String key = string();
				expect(':');
				map.put(key, value());
				if (peek() == ',') {
					pos++;
					continue;
				}
				expect('}');
				return map;
			}
		}

		List<Object> array() {
			List<Object> list = new ArrayList<>();
			expect('[');
			if (peek() == ']') {
				pos++;
				return list;
			}
			while (true) {
				list.add(value());
				if (peek() == ',') {
					pos++;
					continue;
				}
				expect(']');
				return list;
			}
		}

		String string() {
			expect('"');
			StringBuilder out = new StringBuilder();
			while (true) {
				if (pos >= text.length()) {
					throw new RuntimeException("unterminated string");
				}
				char c = text.charAt(pos++);
				if (c == '"') {
					return out.toString();
				}
				if (c != '\\') {
					out.append(c);
					continue;
				}
				if (pos >= text.length()) {
					throw new RuntimeException("unterminated escape");
				}
				char e = text.charAt(pos++);
				switch (e) {
				case 'n': out.append('\n'); break;
				case 'r': out.append('\r'); break;
				case 't': out.append('\t'); break;
				case 'b': out.append('\b'); break;
				case 'f': out.append('\f'); break;
				case 'u':
					if (pos + 4 > text.length()) {
						throw new RuntimeException("short \\u escape");
					}
					out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
					pos += 4;
					break;
				default: out.append(e);
				}
			}
		}

		Object number() {
			int start = pos;
			while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
				pos++;
			}
			String number = text.substring(start, pos);
			if (number.isEmpty()) {
				throw new RuntimeException("unexpected character at " + start);
			}
			if (number.matches("-?\\d+")) {
				return Long.parseLong(number);
			}
			return Double.parseDouble(number);
		}
	}
}
