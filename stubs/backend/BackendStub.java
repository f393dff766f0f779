// Stand-in for the app's XML-RPC backend (the ansim.* server behind Connector.SERVER_IP), which cannot
// be had here. It answers the ansim.* calls from in-memory data seeded from stubs/backend/seed.txt,
// the reverse-geocoding request of GlobalFunction.getAddress, and Connector's web pages (mobile/*.php).
// The app reaches it through the JVM system properties cloveserv.server and cloveserv.geocode.
// XML-RPC values are handled by aXMLRPC's SerializerHandler, HTTP by the JDK's com.sun.net.httpserver.
package backend;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.serializer.SerializerHandler;

public class BackendStub {

	public static class Account {
		public int idx;
		public String id, password, phone, name;
		public int usertype, parentIdx, issendloc, issendlocdir;
		public String state;				// ok, uncertified, unapproved, withdrawn
		public int appver;
		public long regdate;				// seconds
		public long free = 0;				// end of the paid period, seconds; only insertUserItem moves it
		public long points = 0;
		public String regid = "";
		public int alarmtime = 60, alarmTimeAreaType = 0, alarmTimeAreaStart = 0, alarmTimeAreaEnd = 24;
		public int alertClove = 1, alertSms = 1;
		public boolean loggedIn = false;
	}

	public static class Position {
		public int idx, userIdx;
		public String lat, lon, locaccu;
		public long regdate;				// seconds
	}

	public static class Area {
		public int id, childIdx, range, isAlert = 1;
		public String name, address, lat, lon;
	}

	public static class Chat {
		public int idx, type = 1, fromIdx, toIdx;
		public String title = "", content = "", url = "", locaccu = "0", lat = "0", lon = "0";
		public long regdate;				// seconds
		public boolean fetched = false;
	}

	public static class Popup {
		public int popupIdx, txtLoc;
		public String content, imgUrl, url;
	}

	// What landed, for tests to read back (and to add to, e.g. positions of earlier days).
	public static final Map<Integer, Account> accounts = new ConcurrentSkipListMap<Integer, Account>();
	public static final List<Position> positions = new CopyOnWriteArrayList<Position>();
	public static final List<Area> passAreas = new CopyOnWriteArrayList<Area>();
	public static final List<Area> dangerAreas = new CopyOnWriteArrayList<Area>();
	public static final List<Chat> chats = new CopyOnWriteArrayList<Chat>();
	public static final List<Popup> popups = new CopyOnWriteArrayList<Popup>();
	public static final Map<Integer, Integer> reportedVersions = new ConcurrentSkipListMap<Integer, Integer>();
	public static final List<String> calls = new CopyOnWriteArrayList<String>();	// "method p1,p2,.." in order
	static int nextId = 1000;			// ids of positions, areas and chat messages

	static HttpServer server;
	static String baseUrl;
	static final SerializerHandler serializer = new SerializerHandler(XMLRPCClient.FLAGS_DEFAULT_TYPE_STRING);

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("cloveserv.port", 8765);
		System.out.println("Backend stand-in at " + start(port));
	}

	/** Starts on a free port, or reuses the running server; reloads the seed. Returns e.g. "http://127.0.0.1:PORT/". */
	public static String start() throws Exception {
		return start(Integer.getInteger("cloveserv.port", 0));
	}

	public static synchronized String start(int port) throws Exception {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", BackendStub::handle);
			server.start();
			baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		}
		reset();
		return baseUrl;
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	/** Forgets everything that landed and loads the seed file again (property cloveserv.seed). */
	public static synchronized void reset() throws Exception {
		accounts.clear(); positions.clear(); passAreas.clear(); dangerAreas.clear();
		chats.clear(); popups.clear(); reportedVersions.clear(); calls.clear();
		nextId = 1000;
		long now = now();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("cloveserv.seed", "stubs/backend/seed.txt")), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			if (f[0].equals("account")) {
				Account a = new Account();
				a.idx = Integer.parseInt(f[1]); a.id = f[2]; a.password = f[3]; a.phone = f[4]; a.name = f[5];
				a.usertype = Integer.parseInt(f[6]); a.parentIdx = Integer.parseInt(f[7]);
				a.issendloc = Integer.parseInt(f[8]); a.issendlocdir = Integer.parseInt(f[9]);
				a.state = f[10]; a.appver = Integer.parseInt(f[11]);
				a.regdate = now - Long.parseLong(f[12]) * 86400L;
				accounts.put(a.idx, a);
			}
			else if (f[0].equals("popup")) {
				Popup p = new Popup();
				p.popupIdx = Integer.parseInt(f[1]); p.content = f[2]; p.imgUrl = f[3];
				p.txtLoc = Integer.parseInt(f[4]); p.url = f[5];
				popups.add(p);
			}
		}
	}

	public static String getBaseUrl() {
		return baseUrl;
	}

	public static Account account(Object idx) {
		return accounts.get(i(idx));
	}

	/** Adds a position as alertPosNew does, at the given time (seconds). */
	public static Position addPosition(int userIdx, String lat, String lon, String locaccu, long regdate) {
		Position p = new Position();
		p.idx = nextId++; p.userIdx = userIdx; p.lat = lat; p.lon = lon; p.locaccu = locaccu; p.regdate = regdate;
		positions.add(p);
		return p;
	}

	// ---- HTTP ----

	static void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().toString();	// "//xmlrpc/" parses as an authority, so use the raw text
			String query = "";
			if (path.indexOf('?') >= 0) {
				query = path.substring(path.indexOf('?') + 1);
				path = path.substring(0, path.indexOf('?'));
			}
			path = path.replaceFirst("^/+", "/");
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.equals("/xmlrpc/") || path.equals("/xmlrpc"))
				reply(ex, 200, "text/xml; charset=utf-8", xmlrpc(body));
			else if (path.equals("/maps/api/geocode/json"))
				reply(ex, 200, "application/json; charset=utf-8", geocode(query));
			else if (path.equals("/mobile/notice.php"))
				reply(ex, 200, "text/html; charset=utf-8", page("공지사항", "서비스 공지사항입니다."));
			else if (path.equals("/mobile/help.php"))
				reply(ex, 200, "text/html; charset=utf-8", page("도움말", "서비스 사용 방법입니다."));
			else if (path.equals("/mobile/get_mobile_session.php") && query.contains("menu=service_question"))
				reply(ex, 200, "text/html; charset=utf-8", page("서비스 문의", "서비스 문의 페이지입니다."));
			else if (path.equals("/mobile/get_mobile_session.php"))
				reply(ex, 200, "text/html; charset=utf-8", page("자녀 설정", "자녀 설정 페이지입니다."));
			else
				reply(ex, 404, "text/plain", "not found");
		}
		catch (Exception e) {
			e.printStackTrace();
			try { reply(ex, 500, "text/plain", String.valueOf(e)); } catch (Exception e2) {}
		}
	}

	static void reply(HttpExchange ex, int code, String type, String text) throws Exception {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}

	static String page(String title, String text) {
		return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
	}

	/** GlobalFunction.getAddress reads results[0].formatted_address; the address is made from the coordinates. */
	static String geocode(String query) throws Exception {
		for (String kv : query.split("&")) {
			if (kv.startsWith("latlng=")) {
				String[] ll = URLDecoder.decode(kv.substring(7), "UTF-8").split(",");
				String addr = String.format(Locale.US, "%.5f, %.5f", Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
				return "{\"results\":[{\"formatted_address\":\"" + addr + "\"}],\"status\":\"OK\"}";
			}
		}
		return "{\"results\":[],\"status\":\"ZERO_RESULTS\"}";
	}

	static String xmlrpc(byte[] body) throws Exception {
		String out;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			Document doc = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body));
			String method = doc.getElementsByTagName("methodName").item(0).getTextContent().trim();
			List<Object> params = new ArrayList<Object>();
			NodeList ps = doc.getElementsByTagName("param");
			for (int n = 0; n < ps.getLength(); n++) {
				NodeList kids = ps.item(n).getChildNodes();
				for (int k = 0; k < kids.getLength(); k++) {
					if (kids.item(k).getNodeType() == Node.ELEMENT_NODE && kids.item(k).getNodeName().equals("value"))
						params.add(serializer.deserialize((Element) kids.item(k)));
				}
			}
			Object result;
			synchronized (BackendStub.class) {
				calls.add(method + " " + join(params));
				result = call(method, params.toArray());
			}
			out = "<methodResponse><params><param><value>" + serializer.serialize(result) + "</value></param></params></methodResponse>";
		}
		catch (Exception e) {
			Map<String, Object> fault = new LinkedHashMap<String, Object>();
			fault.put("faultCode", 1);
			fault.put("faultString", String.valueOf(e));
			out = "<methodResponse><fault><value>" + serializer.serialize(fault) + "</value></fault></methodResponse>";
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + out;
	}

	// ---- ansim.* ----

	static Object call(String method, Object[] p) throws Exception {
		long now = now();
		Account a;
		switch (method) {
		case "ansim.login": {
			a = null;
			for (Account x : accounts.values())
				if (x.id.equals(s(p[0])) && x.password.equals(s(p[1])) && digits(x.phone).equals(digits(s(p[2]))))
					a = x;
			if (a == null)
				return struct("result", "0");
			if (a.state.equals("uncertified"))
				return struct("result", "1");
			if (a.state.equals("unapproved"))
				return struct("result", "2");
			if (a.state.equals("withdrawn"))
				return struct("result", "3");
			a.loggedIn = true;
			Account parent = a.usertype < 3 ? accounts.get(a.parentIdx) : null;
			return struct("result", "5", "useridx", s(a.idx), "usertype", s(a.usertype), "enddate", s(a.free),
					"issendloc", s(a.issendloc), "issendlocdir", s(a.issendlocdir),
					"parentname", parent != null ? parent.name : "", "alarmtime", s(a.alarmtime),
					"alarmtimeareatype", s(a.alarmTimeAreaType), "alarmtimeareastart", s(a.alarmTimeAreaStart),
					"alarmtimeareaend", s(a.alarmTimeAreaEnd), "useritems", "free#" + a.free, "userregdate", s(a.regdate));
		}
		case "ansim.autoInputForNewClove":
			for (Account x : accounts.values())
				if (!digits(s(p[0])).isEmpty() && digits(x.phone).equals(digits(s(p[0]))))
					return struct("result", "0", "userid", x.id, "passwd", x.password, "mobile", x.phone, "appver", s(x.appver));
			return struct();
		case "ansim.setRegisterdIDNew":
		case "ansim.setRegisterdID":
			account(p[0]).regid = s(p[2]);
			return "0";
		case "ansim.getParentInfo": {
			Account parent = accounts.get(account(p[0]).parentIdx);
			if (parent == null)
				return struct();
			return struct("ParentIdx", s(parent.idx), "Name", parent.name, "Phone", parent.phone);
		}
		case "ansim.getChildList": {
			List<Object> list = new ArrayList<Object>();
			for (Account x : children(i(p[0])))
				list.add(struct("ChildIdx", s(x.idx), "Name", x.name, "Phone", x.phone));
			return list.toArray();
		}
		case "ansim.getBrotherList": {
			a = account(p[0]);
			List<Object> list = new ArrayList<Object>();
			for (Account x : children(a.parentIdx))
				if (x.idx != a.idx)
					list.add(struct("UserIdx", s(x.idx), "Name", x.name, "Phone", x.phone));
			return list.toArray();
		}
		case "ansim.writeChat":
			for (String to : s(p[1]).split("\\|")) {
				if (to.trim().isEmpty())
					continue;
				Chat c = new Chat();
				c.idx = nextId++; c.fromIdx = i(p[0]); c.toIdx = Integer.parseInt(to.trim()); c.content = s(p[2]); c.regdate = now;
				chats.add(c);
			}
			return "0";
		case "ansim.getChatList": {
			List<Object> list = new ArrayList<Object>();
			for (Chat c : chats) {
				if (c.toIdx != i(p[0]) || c.fetched)
					continue;
				c.fetched = true;
				list.add(struct("Idx", s(c.idx), "Type", s(c.type), "FromIdx", s(c.fromIdx), "Title", c.title, "Content", c.content,
						"Url", c.url, "Locaccu", c.locaccu, "Regdate", s(c.regdate), "Lat", c.lat, "Long", c.lon));
			}
			return list.toArray();
		}
		case "ansim.getPopupNotice": {
			List<Object> list = new ArrayList<Object>();
			for (Popup x : popups)
				list.add(struct("popupIdx", s(x.popupIdx), "content", x.content, "imgUrl", x.imgUrl.replace("{base}", baseUrl),
						"txtLoc", s(x.txtLoc), "url", x.url.replace("{base}", baseUrl)));
			return list.toArray();
		}
		case "ansim.setCurrentAppVersion": {
			int max = 0;
			for (int v : reportedVersions.values())
				max = Math.max(max, v);
			return struct("currentAppVersionCode", s(max));
		}
		case "ansim.updateUserAppVersion":
			reportedVersions.put(i(p[0]), i(p[1]));
			account(p[0]).appver = i(p[1]);
			return "0";
		case "ansim.getItemEndDate":
			return struct("result", "0", "useritems", "free#" + account(p[0]).free);
		case "ansim.insertUserItem":
			a = account(p[0]);
			a.free = Math.max(now, a.free) + 30L * 86400L;
			return struct("result", "0", "itemenddate", s(a.free));
		case "ansim.insertUserCoin":
			account(p[0]).points += i(p[1]);
			return "0";
		case "ansim.getUserPoint":
			return s(account(p[0]).points);
		case "ansim.restartChildService":
			for (Account x : children(i(p[0])))
				if (x.loggedIn)
					return "0";
			return "2";
		case "ansim.sendNoResMsg":
		case "ansim.updateChildInit":
		case "ansim.insertLogAlert":
			return "0";
		case "ansim.requestLocation":
			a = account(p[0]);
			return a != null && a.issendlocdir == 1 ? "0" : "1";
		case "ansim.alertPosNew":
			addPosition(i(p[0]), new String(Base64.getDecoder().decode(s(p[1]).trim()), StandardCharsets.UTF_8).trim(),
					new String(Base64.getDecoder().decode(s(p[2]).trim()), StandardCharsets.UTF_8).trim(), s(p[3]), now);
			return "0";
		case "ansim.getChildLastLocationByIdx": {
			a = account(p[0]);
			String name = a != null ? a.name : "";
			Position last = null;
			for (Position x : positions)
				if (x.userIdx == i(p[0]) && x.regdate >= now - 3 * 86400L && (last == null || x.regdate >= last.regdate))
					last = x;
			if (last == null)
				return struct("result", "1", "childIdx", s(p[0]), "childName", name);
			return struct("result", "0", "childIdx", s(p[0]), "childName", name, "lat", last.lat, "lon", last.lon,
					"locaccu", last.locaccu, "regdate", s(last.regdate));
		}
		case "ansim.getPosListNew":
		case "ansim.getPosListNewLowAccu": {
			Calendar day = Calendar.getInstance();
			day.setTimeInMillis(now * 1000L);
			day.set(Calendar.HOUR_OF_DAY, 0); day.set(Calendar.MINUTE, 0); day.set(Calendar.SECOND, 0); day.set(Calendar.MILLISECOND, 0);
			day.add(Calendar.DAY_OF_MONTH, -(Math.max(1, i(p[0])) - 1));
			long from = day.getTimeInMillis() / 1000L;
			day.add(Calendar.DAY_OF_MONTH, 1);
			long to = day.getTimeInMillis() / 1000L;
			List<Position> sel = new ArrayList<Position>();
			for (Position x : positions)
				if (x.userIdx == i(p[1]) && x.regdate >= from && x.regdate < to
						&& (method.endsWith("LowAccu") || Double.parseDouble(x.locaccu) < 500))
					sel.add(x);
			sel.sort((x, y) -> Long.compare(x.regdate, y.regdate));
			List<Object> list = new ArrayList<Object>();
			for (Position x : sel)
				list.add(struct("Idx", s(x.idx), "Regdate", s(x.regdate), "Lat", x.lat, "Long", x.lon, "Locaccu", x.locaccu));
			return list.toArray();
		}
		case "ansim.getPassAreaList":
		case "ansim.getDangerAreaList": {
			List<Object> list = new ArrayList<Object>();
			for (Area x : method.contains("Pass") ? passAreas : dangerAreas)
				if (x.childIdx == i(p[0]))
					list.add(struct("Id", s(x.id), "Name", x.name, "Range", s(x.range), "Address", x.address,
							"Isalert", s(x.isAlert), "Lat", x.lat, "Long", x.lon));
			return list.toArray();
		}
		case "ansim.addPassArea":
		case "ansim.addDangerArea": {
			Area x = new Area();
			x.id = nextId++; x.childIdx = i(p[0]);
			setArea(x, p, 1);
			(method.contains("Pass") ? passAreas : dangerAreas).add(x);
			return "0";
		}
		case "ansim.modifyPassArea":
		case "ansim.modifyDangerArea": {
			Area x = area(method, p);
			if (x == null)
				return "1";
			setArea(x, p, 2);
			return "0";
		}
		case "ansim.deletePassArea":
		case "ansim.deleteDangerArea": {
			Area x = area(method, p);
			if (x == null)
				return "1";
			(method.contains("Pass") ? passAreas : dangerAreas).remove(x);
			return "0";
		}
		case "ansim.setPassAreaAlert":
		case "ansim.setDangerAreaAlert": {
			Area x = area(method, p);
			if (x == null)
				return "1";
			x.isAlert = i(p[2]);
			return "0";
		}
		case "ansim.getAlertInfo":
			a = account(p[0]);
			return struct("AlertCLove", s(a.alertClove), "AlertSms", s(a.alertSms));
		case "ansim.setAlertInfo":
			a = account(p[0]);
			a.alertClove = i(p[1]);
			a.alertSms = i(p[2]);
			return "0";
		case "ansim.updateAlarmTime":
			account(p[0]).alarmtime = i(p[1]);
			return "0";
		case "ansim.updateAlarmTimeArea":
			a = account(p[0]);
			a.alarmTimeAreaType = i(p[1]);
			a.alarmTimeAreaStart = i(p[2]);
			a.alarmTimeAreaEnd = i(p[3]);
			return "0";
		case "ansim.setSendLocAgree":
			a = account(p[0]);
			if (i(p[1]) == 0)
				a.issendloc = i(p[2]);
			else
				a.issendlocdir = i(p[2]);
			return "0";
		default:
			throw new Exception("unknown method " + method);
		}
	}

	/** name, range, address, lat, lon from p[from] on. */
	static void setArea(Area x, Object[] p, int from) {
		x.name = s(p[from]); x.range = i(p[from + 1]); x.address = s(p[from + 2]); x.lat = s(p[from + 3]); x.lon = s(p[from + 4]);
	}

	static Area area(String method, Object[] p) {
		for (Area x : method.contains("Pass") ? passAreas : dangerAreas)
			if (x.childIdx == i(p[0]) && x.id == i(p[1]))
				return x;
		return null;
	}

	/** The children (type below 3) of a parent, withdrawn accounts left out. */
	static List<Account> children(int parentIdx) {
		List<Account> list = new ArrayList<Account>();
		for (Account x : accounts.values())
			if (x.parentIdx == parentIdx && parentIdx != 0 && x.usertype < 3 && !x.state.equals("withdrawn"))
				list.add(x);
		return list;
	}

	static Map<String, Object> struct(String... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int n = 0; n + 1 < kv.length; n += 2)
			m.put(kv[n], kv[n + 1]);
		return m;
	}

	static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	static String s(Object o) {
		return String.valueOf(o);
	}

	static int i(Object o) {
		return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(s(o).trim());
	}

	static String digits(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	static String join(List<Object> params) {
		StringBuilder b = new StringBuilder();
		for (Object o : params)
			b.append(b.length() > 0 ? "," : "").append(o instanceof Object[] ? java.util.Arrays.toString((Object[]) o) : s(o));
		return b.toString();
	}
}
