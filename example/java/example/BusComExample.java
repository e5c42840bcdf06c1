package example;

import com.main.BusCom;
import com.main.NetworkCommunication;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/**
 * The caller's part: builds a BusCom, applies the settings given as name=value arguments (url,
 * host, cid, token, uuid, model, and cloud=yes to send through the cloud), sends the JSON request
 * in the file named last and prints the reply. With model=slbus it sends the command that Command
 * returns to the gateway itself and prints what parsePacket makes of the answer.
 */
public class BusComExample {

	public static void main(String[] args) throws Exception {
		NetworkCommunication network = new NetworkCommunication();
		BusCom bus = new BusCom(network);
		boolean cloud = false;
		// Only the arguments before the last are settings, because the last one names the request
		// file. An argument without '=' gives indexOf -1, and substring then throws.
		for (int i = 0; i < args.length - 1; i++) {
			String name = args[i].substring(0, args[i].indexOf('='));
			String value = args[i].substring(args[i].indexOf('=') + 1);
			switch (name) {
			case "url" -> bus.setUrl(value);
			case "host" -> bus.setBaseUrl(value);
			case "cid" -> bus.setCid(value);
			case "token" -> bus.setUserAccessToken(value);
			case "uuid" -> bus.setUuid(value);
			case "model" -> bus.setParam1(value);
			case "cloud" -> cloud = "yes".equals(value);
			default -> throw new IllegalArgumentException("unknown setting " + name);
			}
		}
		String request = Files.readString(Path.of(args[args.length - 1]));
		// With cloud=yes, every other setting still applies, but the request goes through
		// CloudCommand instead of Command.
		String reply = cloud ? bus.CloudCommand(request) : bus.Command(request);
		JSONObject offline = new JSONObject(reply);
		// A reply holding sldevObj carries the packets to send to the gateway. islandOutObj is the
		// partial reply that parsePacket completes with the gateway's answer.
		if (offline.has("sldevObj")) {
			String answer = network.sendRequestToServer(bus.getUrl() + "/slbus/cmd/", offline.getString("sldevObj"));
			reply = bus.parsePacket(offline.getString("sldevObj"), offline.getString("islandOutObj"), answer);
		}
		System.out.println(reply);
	}
}
