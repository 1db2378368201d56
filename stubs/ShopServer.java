/*
 * 대역(stand-in): 쇼핑몰 서버 (https://sampleshop.example, https://app-site.example, https://shop.example).
 * 진짜 서버 대신 이 기계의 127.0.0.1:443 에서 도는 작은 HTTPS 프로그램이다. shop-server.sh 가 띄운다.
 *   POST /member/app_auto_login  : mb_id / mb_password 를 members.properties 와 비교, 맞으면 status ok 와 세션 쿠키
 *   POST /member/app_update_token: 회원의 푸시 토큰 저장
 *   GET  그 밖의 경로              : stubs/www 의 파일을 첨부로 보낸다. 없으면 404
 * 받은 요청은 DIR/requests.log 에, 토큰은 DIR/tokens.properties 에 남긴다.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopServer {

	private static File dir;
	private static final Properties members = new Properties();
	private static final Properties tokens = new Properties();

	public static void main(String[] args) throws Exception {
		dir = new File(args[0]);
		members.load(new FileInputStream("stubs/members.properties"));
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(new File(dir, "server.jks")), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ShopServer::handle);
		server.start();
	}

	private static synchronized void handle(HttpExchange ex) {
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = ex.getRequestURI().getPath();
			Files.writeString(new File(dir, "requests.log").toPath(), ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body
					+ " User-Agent=" + ex.getRequestHeaders().getFirst("User-Agent") + " Cookie=" + ex.getRequestHeaders().getFirst("Cookie")
					+ " X-Test=" + ex.getRequestHeaders().getFirst("X-Test") + "\n",
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			Map<String, String> form = parse(body);

			if (path.equals("/member/app_auto_login")) {
				String id = form.getOrDefault("mb_id", "");
				if (id.length() > 0 && form.getOrDefault("mb_password", "").equals(members.getProperty(id))) {
					if ("Y".equals(form.get("isupdtoken"))) {
						saveToken(id, form.getOrDefault("tokenkey", ""));
					}
					ex.getResponseHeaders().add("Set-Cookie", "SHOPSESSID=" + UUID.randomUUID() + "; Path=/");
					send(ex, 200, "{\"status\":\"ok\",\"mb_id\":\"" + id + "\",\"mb_password\":\"" + form.get("mb_password") + "\"}");
				} else {
					send(ex, 200, "{\"status\":\"fail\"}");
				}
			} else if (path.equals("/member/app_update_token")) {
				saveToken(form.getOrDefault("mb_id", ""), form.getOrDefault("mb_app_token", ""));
				send(ex, 200, "{\"status\":\"ok\"}");
			} else {
				File file = new File("stubs/www", path);
				if (path.contains("..") || !file.isFile()) {
					send(ex, 404, "not found");
				} else {
					ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
					ex.sendResponseHeaders(200, file.length());
					try (OutputStream os = ex.getResponseBody()) {
						Files.copy(file.toPath(), os);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private static void saveToken(String id, String token) throws Exception {
		tokens.setProperty(id, token);
		try (FileOutputStream fos = new FileOutputStream(new File(dir, "tokens.properties"))) {
			tokens.store(fos, null);
		}
	}

	private static Map<String, String> parse(String body) throws Exception {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int at = pair.indexOf('=');
			if (at > 0) {
				form.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void send(HttpExchange ex, int code, String text) throws Exception {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", code == 200 ? "application/json; charset=utf-8" : "text/plain");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
