// Stand-in for the QuickService app server's data and business rules (accounts, catalogue, addresses,
// orders, ratings, feedback, versions, images): in-memory state seeded from seed.txt, used by AppServer.
package cy0j.ce.ceclient.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ServerState {

	static final class ApiError extends Exception {
		private static final long serialVersionUID = 1L;
		final String code;

		ApiError(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	static final class User { String mobile, pwd, name, avatorId, session; boolean locked; }
	static final class Named { String id, parentId, name; }
	static final class Store { String id, name, address, tel, picId; double lng, lat; BigDecimal minPrice; boolean open; int score, baseOrders; Set<String> areas; }
	static final class Goods { String id, storeId, categoryId, name, desc, picId; BigDecimal price; int sales; }
	static final class Courier { String id, name, phone; Set<String> areas; }
	static final class Address { String id, userId, areaId, buildingId, unit, phone; boolean isDefault; }
	static final class Item { String goodsId, name, picId; BigDecimal unitPrice; int amount; }
	static final class Order {
		String id, no, userId, address, phone, storeId, courierId, createTime, preparedTime, deliverTime;
		int status, payMethod;
		long seq;
		List<Item> items = new ArrayList<Item>();
		Map<String, Object[]> appraise = new HashMap<String, Object[]>();

		BigDecimal total() {
			BigDecimal t = BigDecimal.ZERO;
			for (Item i : items) t = t.add(i.unitPrice.multiply(BigDecimal.valueOf(i.amount)));
			return t;
		}
	}

	private static final String[] LEVEL_NAMES = { "普通会员", "白银会员", "黄金会员" };
	private static final int[] LEVEL_FLOORS = { 0, 100, 500 };

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private final Map<String, Named> areas = new LinkedHashMap<String, Named>();
	private final Map<String, Named> buildings = new LinkedHashMap<String, Named>();
	private final Map<String, Named> categories = new LinkedHashMap<String, Named>();
	private final Map<String, Store> stores = new LinkedHashMap<String, Store>();
	private final Map<String, Goods> goods = new LinkedHashMap<String, Goods>();
	private final Map<String, Courier> couriers = new LinkedHashMap<String, Courier>();
	private final Map<String, Address> addresses = new LinkedHashMap<String, Address>();
	private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	private final List<Map<String, Object>> advices = new ArrayList<Map<String, Object>>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private final Random random = new SecureRandom();
	private int versionCode;
	private String versionName, versionDesc;
	private byte[] packageFile;
	private long seq;

	ServerState(List<String> seedLines) throws IOException {
		for (String raw : seedLines) {
			String line = raw.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "area": areas.put(f[1], named(f[1], null, f[2])); break;
			case "building": buildings.put(f[1], named(f[1], f[2], f[3])); break;
			case "category": categories.put(f[1], named(f[1], f[2].isEmpty() ? null : f[2], f[3])); break;
			case "store": {
				Store s = new Store();
				s.id = f[1]; s.name = f[2]; s.address = f[3]; s.tel = f[4]; s.picId = f[5];
				s.lng = Double.parseDouble(f[6]); s.lat = Double.parseDouble(f[7]);
				s.minPrice = new BigDecimal(f[8]); s.open = "1".equals(f[9]);
				s.score = Integer.parseInt(f[10]); s.baseOrders = Integer.parseInt(f[11]);
				s.areas = new HashSet<String>(Arrays.asList(f[12].split(",")));
				stores.put(s.id, s);
				images.put(s.picId, AppServer.solidPng(s.picId));
				break;
			}
			case "goods": {
				Goods g = new Goods();
				g.id = f[1]; g.storeId = f[2]; g.categoryId = f[3]; g.name = f[4]; g.desc = f[5];
				g.price = new BigDecimal(f[6]); g.sales = Integer.parseInt(f[7]); g.picId = f[8];
				goods.put(g.id, g);
				images.put(g.picId, AppServer.solidPng(g.picId));
				break;
			}
			case "courier": {
				Courier c = new Courier();
				c.id = f[1]; c.name = f[2]; c.phone = f[3];
				c.areas = new HashSet<String>(Arrays.asList(f[4].split(",")));
				couriers.put(c.id, c);
				break;
			}
			case "user": {
				User u = new User();
				u.mobile = f[1]; u.pwd = f[2]; u.name = f[3]; u.locked = "1".equals(f[4]);
				u.avatorId = f[5].isEmpty() ? null : f[5];
				users.put(u.mobile, u);
				break;
			}
			case "address": {
				Address a = new Address();
				a.id = f[1]; a.userId = f[2]; a.areaId = f[3]; a.buildingId = f[4]; a.unit = f[5]; a.phone = f[6];
				a.isDefault = "1".equals(f[7]);
				addresses.put(a.id, a);
				break;
			}
			case "order": {
				Order o = new Order();
				o.id = f[1]; o.no = f[2]; o.userId = f[3]; o.status = Integer.parseInt(f[4]);
				Address a = addresses.get(f[5]);
				o.address = fullAddress(a); o.phone = a.phone;
				o.payMethod = Integer.parseInt(f[6]);
				o.storeId = emptyToNull(f[7]); o.courierId = emptyToNull(f[8]);
				o.createTime = emptyToNull(f[9]); o.preparedTime = emptyToNull(f[10]); o.deliverTime = emptyToNull(f[11]);
				for (String part : f[12].split(",")) {
					String[] ga = part.split("\\*");
					o.items.add(item(goods.get(ga[0]), Integer.parseInt(ga[1])));
				}
				o.seq = ++seq;
				orders.put(o.id, o);
				break;
			}
			case "appraise": orders.get(f[1]).appraise.put(f[2], new Object[] { Integer.valueOf(f[3]), f[4] }); break;
			case "version": {
				versionCode = Integer.parseInt(f[1]); versionName = f[2]; versionDesc = f[3];
				packageFile = makePackage();
				break;
			}
			default: throw new IOException("unknown seed record: " + line);
			}
		}
	}

	private static Named named(String id, String parentId, String name) {
		Named n = new Named();
		n.id = id; n.parentId = parentId; n.name = name;
		return n;
	}

	private static String emptyToNull(String s) {
		return s == null || s.isEmpty() ? null : s;
	}

	private static Item item(Goods g, int amount) {
		Item i = new Item();
		i.goodsId = g.id; i.name = g.name; i.picId = g.picId; i.unitPrice = g.price; i.amount = amount;
		return i;
	}

	private String fullAddress(Address a) {
		return areas.get(a.areaId).name + buildings.get(a.buildingId).name + a.unit;
	}

	/** A zip standing in for the new version's package, a few dozen KB so a download shows progress. */
	private byte[] makePackage() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bos)) {
			zip.putNextEntry(new ZipEntry("version.txt"));
			zip.write((versionCode + " " + versionName + "\n" + versionDesc + "\n").getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("payload.bin"));
			byte[] payload = new byte[40 * 1024];
			new Random(versionCode).nextBytes(payload);
			zip.write(payload);
		}
		return bos.toByteArray();
	}

	// ---- entry points used by AppServer ----

	synchronized String lastSmsCode(String mobile) {
		return smsCodes.get(mobile);
	}

	synchronized Map<String, Object> lastAdvice() {
		return advices.isEmpty() ? null : advices.get(advices.size() - 1);
	}

	synchronized byte[] image(String id) {
		return id == null ? null : images.get(id);
	}

	synchronized String storeImage(byte[] bytes) {
		String id = "r" + (++seq) + "_" + Integer.toHexString(random.nextInt(0x10000));
		images.put(id, bytes);
		return id;
	}

	byte[] packageFile() {
		return packageFile;
	}

	/**
	 * Answers one JSON call. route is the path after /QuickService/ joined by '?' to the method name;
	 * returns the data object, or null for a success without data.
	 */
	synchronized Map<String, Object> call(String route, Map<String, String> p, String sessionId) throws ApiError {
		switch (route) {
		case "platform/auth/authAction.do?loginForCustomer": return login(p);
		case "platform/auth/authAction.do?sendSms": return sendSms(p.get("mobile"), false);
		case "platform/auth/authAction.do?register": return register(p);
		case "info/auth/accountMgmtAction.do?sendSmsForCustomer": return sendSms(p.get("mobile"), true);
		case "info/auth/accountMgmtAction.do?resetPasswordForCustomer": return resetPassword(p);
		case "info/goods/goodsAction.do?queryGoodsCategoryList": return categoryList();
		case "info/goods/goodsAction.do?queryGoods": return queryGoods(p);
		case "info/goods/goodsAction.do?queryGoodsByIds": return goodsByIds(p.get("ids"));
		case "info/store/storeAction.do?queryStoreList": return storeList(p.get("mylocation"));
		case "info/area/areaAction.do?queryAreaList": return namedList(areas, null);
		case "info/building/dormAction.do?queryBuildingList": return namedList(buildings, p.get("area_id"));
		case "platform/client/version.do?checkUpdates": return checkUpdates(p.get("versionCode"));
		case "rest/advice/advice.do?add": return addAdvice(p, sessionId);
		default: if (!route.startsWith("rest/")) throw new ApiError("unknown_method", "不支持的请求：" + route);
		}
		User u = requireUser(sessionId);
		switch (route) {
		case "rest/order/orderAction.do?order": return placeOrder(u, p);
		case "rest/order/orderAction.do?queryOrderList": return orderList(u, p);
		case "rest/order/orderAction.do?queryOrderDetail": return orderDetail(userOrder(u, p.get("id")));
		case "rest/order/orderAction.do?cancelOrder": return cancelOrder(userOrder(u, p.get("order_id")));
		case "rest/order/orderAction.do?reOrder": return reOrder(userOrder(u, p.get("order_id")));
		case "rest/appraise/appraiseAction.do?appraise": return appraise(u, p);
		case "rest/address/addressAction.do?queryAddressList": return addressList(u);
		case "rest/address/addressAction.do?addAddress": return addAddress(u, p);
		case "rest/address/addressAction.do?removeAddress": return removeAddress(u, p.get("id"));
		case "rest/address/addressAction.do?setDefaultAddress": return setDefaultAddress(u, p.get("id"));
		case "rest/user/userInfo.do?getUserInfo": return userInfo(u);
		case "rest/user/userInfo.do?modifyPersonName": return modifyPersonName(u, p.get("name"));
		case "rest/user/userInfo.do?modifyAvator": return modifyAvator(u, p.get("newAvatorId"));
		case "rest/user/userInfo.do?modifyPassword": return modifyPassword(u, p);
		case "rest/user/userInfo.do?getUserScore": return map("orderScore", score(u));
		default: throw new ApiError("unknown_method", "不支持的请求：" + route);
		}
	}

	// ---- helpers ----

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static String required(Map<String, String> p, String key, String message) throws ApiError {
		String v = p.get(key);
		if (v == null || v.trim().isEmpty()) throw new ApiError("param_error", message);
		return v.trim();
	}

	private static int intParam(String v, int def) throws ApiError {
		if (v == null || v.trim().isEmpty()) return def;
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			throw new ApiError("param_error", "参数错误：" + v);
		}
	}

	private static String money(BigDecimal v) {
		return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	private static Map<String, Object> page(List<?> all, Map<String, String> p) throws ApiError {
		int size = Math.max(1, intParam(p.get("page_size"), 20));
		int num = Math.max(1, intParam(p.get("page_num"), 1));
		int from = Math.min(all.size(), (num - 1) * size);
		int to = Math.min(all.size(), from + size);
		return map("list", new ArrayList<Object>(all.subList(from, to)), "hasMore", to < all.size());
	}

	private User requireUser(String sessionId) throws ApiError {
		User u = sessionId == null ? null : users.get(sessions.get(sessionId));
		if (u == null) throw new ApiError("session_timeout", "登录已过期，请重新登录");
		if (u.locked) throw new ApiError("account_locked", "您的账号已被锁定，请联系客服");
		return u;
	}

	// ---- accounts ----

	private Map<String, Object> login(Map<String, String> p) throws ApiError {
		User u = users.get(p.get("userId"));
		if (u == null || !u.pwd.equalsIgnoreCase(String.valueOf(p.get("password")))) {
			throw new ApiError("login_failed", "用户名或密码错误");
		}
		if (u.locked) throw new ApiError("account_locked", "您的账号已被锁定，请联系客服");
		return startSession(u);
	}

	private Map<String, Object> startSession(User u) {
		if (u.session != null) sessions.remove(u.session); // a new login ends the earlier session
		u.session = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		sessions.put(u.session, u.mobile);
		return map("sessionId", u.session, "userId", u.mobile, "userInfo", userInfo(u));
	}

	private Map<String, Object> sendSms(String mobile, boolean forExistingUser) throws ApiError {
		if (mobile == null || !mobile.matches("1\\d{10}")) throw new ApiError("mobile_error", "请输入正确的手机号码");
		if (forExistingUser && !users.containsKey(mobile)) throw new ApiError("user_not_exist", "该手机号尚未注册");
		if (!forExistingUser && users.containsKey(mobile)) throw new ApiError("mobile_registered", "该手机号已注册，请直接登录");
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(mobile, code);
		// No text message leaves this server. The code is only printed to standard output and kept
		// in smsCodes until useSmsCode consumes it, and AppServer.getLastSmsCode reads it from
		// there in place of a phone.
		System.out.println("[AppServer SMS] to " + mobile + ": 您的验证码是 " + code);
		return map();
	}

	private void useSmsCode(String mobile, String code) throws ApiError {
		if (code == null || !code.trim().equals(smsCodes.get(mobile))) throw new ApiError("sms_code_error", "验证码错误或已失效");
		smsCodes.remove(mobile);
	}

	private Map<String, Object> register(Map<String, String> p) throws ApiError {
		String mobile = required(p, "userId", "请输入手机号码");
		String pwd = required(p, "password", "请输入密码");
		if (users.containsKey(mobile)) throw new ApiError("mobile_registered", "该手机号已注册，请直接登录");
		useSmsCode(mobile, p.get("sms_code"));
		User u = new User();
		u.mobile = mobile; u.pwd = pwd; u.name = "";
		users.put(mobile, u);
		return startSession(u);
	}

	private Map<String, Object> resetPassword(Map<String, String> p) throws ApiError {
		String mobile = required(p, "mobile", "请输入手机号码");
		String pwd = required(p, "new_password", "请输入新密码");
		User u = users.get(mobile);
		if (u == null) throw new ApiError("user_not_exist", "该手机号尚未注册");
		useSmsCode(mobile, p.get("sms_code"));
		u.pwd = pwd;
		return map();
	}

	/** Points: the whole yuan of every finished order. */
	private int score(User u) {
		int s = 0;
		for (Order o : orders.values()) {
			if (o.userId.equals(u.mobile) && o.status == 6) s += o.total().intValue();
		}
		return s;
	}

	private Map<String, Object> userInfo(User u) {
		int score = score(u);
		int level = LEVEL_FLOORS.length - 1;
		while (score < LEVEL_FLOORS[level]) level--;
		int progress = level == LEVEL_FLOORS.length - 1 ? 100
				: (score - LEVEL_FLOORS[level]) * 100 / (LEVEL_FLOORS[level + 1] - LEVEL_FLOORS[level]);
		return map("avatorId", u.avatorId, "personName", u.name, "userLevel", level + 1,
				"userLevelName", LEVEL_NAMES[level], "levelUpdateProgress", progress);
	}

	private Map<String, Object> modifyPersonName(User u, String name) throws ApiError {
		if (name == null || name.trim().isEmpty()) throw new ApiError("param_error", "请填写姓名");
		if (name.trim().length() > 20) throw new ApiError("param_error", "姓名不能超过20个字");
		u.name = name.trim();
		return map();
	}

	private Map<String, Object> modifyAvator(User u, String id) throws ApiError {
		if (id == null || !images.containsKey(id)) throw new ApiError("param_error", "头像图片不存在");
		u.avatorId = id;
		return map();
	}

	private Map<String, Object> modifyPassword(User u, Map<String, String> p) throws ApiError {
		if (!u.pwd.equalsIgnoreCase(String.valueOf(p.get("old_password")))) throw new ApiError("password_error", "原密码不正确");
		u.pwd = required(p, "new_password", "请输入新密码");
		return map();
	}

	// ---- catalogue ----

	private Map<String, Object> categoryList() {
		List<Object> list = new ArrayList<Object>();
		for (Named one : categories.values()) {
			if (one.parentId != null) continue;
			List<Object> sub = new ArrayList<Object>();
			for (Named two : categories.values()) {
				if (one.id.equals(two.parentId)) sub.add(map("id", two.id, "name", two.name));
			}
			list.add(map("id", one.id, "name", one.name, "subList", sub));
		}
		return map("list", list);
	}

	private int sales(Goods g) {
		int n = g.sales;
		for (Order o : orders.values()) {
			if (o.status != 6) continue;
			for (Item i : o.items) if (i.goodsId.equals(g.id)) n += i.amount;
		}
		return n;
	}

	private Map<String, Object> product(Goods g) {
		return map("id", g.id, "name", g.name, "desc", g.desc, "price", g.price.stripTrailingZeros(),
				"picId", g.picId, "sales", sales(g));
	}

	private Map<String, Object> queryGoods(Map<String, String> p) throws ApiError {
		String storeId = emptyToNull(p.get("store_id"));
		String search = emptyToNull(p.get("search_content") == null ? null : p.get("search_content").trim().toLowerCase());
		String category = emptyToNull(p.get("category_id"));
		List<Goods> found = new ArrayList<Goods>();
		for (Goods g : goods.values()) {
			if (storeId != null && !storeId.equals(g.storeId)) continue;
			if (search != null && !(g.name + " " + g.desc).toLowerCase().contains(search)) continue;
			if (category != null && !category.equals(g.categoryId)
					&& !category.equals(categories.get(g.categoryId).parentId)) continue;
			found.add(g);
		}
		final int priceOrder = intParam(p.get("sort_price"), 0);
		final int salesOrder = intParam(p.get("sort_sales"), 0);
		if (priceOrder != 0) {
			Collections.sort(found, new Comparator<Goods>() {
				public int compare(Goods a, Goods b) { return priceOrder * a.price.compareTo(b.price); }
			});
		} else if (salesOrder != 0) {
			final Map<String, Integer> sales = new HashMap<String, Integer>();
			for (Goods g : found) sales.put(g.id, sales(g));
			Collections.sort(found, new Comparator<Goods>() {
				public int compare(Goods a, Goods b) { return salesOrder * sales.get(a.id).compareTo(sales.get(b.id)); }
			});
		}
		List<Object> list = new ArrayList<Object>();
		for (Goods g : found) list.add(product(g));
		return page(list, p);
	}

	private Map<String, Object> goodsByIds(String ids) {
		Map<String, Object> data = map();
		if (ids == null) return data;
		for (String id : ids.split(",")) {
			Goods g = goods.get(id.trim());
			if (g != null) data.put(g.id, product(g));
		}
		return data;
	}

	/** Great-circle distance in metres. */
	private static double distance(double lng1, double lat1, double lng2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private Map<String, Object> storeList(String location) throws ApiError {
		final double lng, lat;
		try {
			String[] ll = location.split(",");
			lng = Double.parseDouble(ll[0].trim());
			lat = Double.parseDouble(ll[1].trim());
		} catch (RuntimeException e) {
			throw new ApiError("param_error", "无法获取您的位置");
		}
		List<Store> list = new ArrayList<Store>(stores.values());
		Collections.sort(list, new Comparator<Store>() {
			public int compare(Store a, Store b) {
				return Double.compare(distance(lng, lat, a.lng, a.lat), distance(lng, lat, b.lng, b.lat));
			}
		});
		List<Object> out = new ArrayList<Object>();
		for (Store s : list) {
			int rated = 0, sum = 0, count = s.baseOrders;
			for (Order o : orders.values()) {
				if (!s.id.equals(o.storeId)) continue;
				if (o.status == 6) count++;
				Object[] a = o.appraise.get("store");
				if (a != null) { rated++; sum += (Integer) a[0]; }
			}
			out.add(map("id", s.id, "name", s.name, "address", s.address, "tel", s.tel, "picId", s.picId,
					"lat", String.valueOf(s.lat), "lng", String.valueOf(s.lng),
					"score", rated == 0 ? s.score : Math.round((float) sum / rated), "orderCount", count,
					"distance", (int) Math.round(distance(lng, lat, s.lng, s.lat)), "isBusiness", s.open));
		}
		return map("list", out);
	}

	private Map<String, Object> namedList(Map<String, Named> all, String parentId) {
		List<Object> list = new ArrayList<Object>();
		for (Named n : all.values()) {
			if (parentId == null || parentId.equals(n.parentId)) list.add(map("id", n.id, "name", n.name));
		}
		return map("list", list);
	}

	// ---- addresses ----

	private Map<String, Object> addressList(User u) {
		List<Object> list = new ArrayList<Object>();
		for (Address a : addresses.values()) {
			if (!a.userId.equals(u.mobile)) continue;
			list.add(map("id", a.id, "area_id", a.areaId, "area_name", areas.get(a.areaId).name,
					"building_id", a.buildingId, "building_name", buildings.get(a.buildingId).name,
					"unit", a.unit, "phone", a.phone, "is_default", a.isDefault));
		}
		return map("list", list);
	}

	private Address userAddress(User u, String id) throws ApiError {
		Address a = id == null ? null : addresses.get(id);
		if (a == null || !a.userId.equals(u.mobile)) throw new ApiError("address_not_exist", "收货地址不存在");
		return a;
	}

	private Map<String, Object> addAddress(User u, Map<String, String> p) throws ApiError {
		String areaId = required(p, "area_id", "请选择区域");
		String buildingId = required(p, "building_id", "请选择楼宇");
		if (!areas.containsKey(areaId)) throw new ApiError("param_error", "区域不存在");
		if (!buildings.containsKey(buildingId) || !areaId.equals(buildings.get(buildingId).parentId)) {
			throw new ApiError("param_error", "楼宇不在所选区域内");
		}
		Address a;
		if (emptyToNull(p.get("id")) != null) {
			a = userAddress(u, p.get("id"));
		} else {
			a = new Address();
			a.id = "a" + (++seq);
			a.userId = u.mobile;
			a.isDefault = true; // the user's first address becomes the default
			for (Address other : addresses.values()) a.isDefault &= !other.userId.equals(u.mobile);
		}
		a.areaId = areaId;
		a.buildingId = buildingId;
		a.unit = required(p, "unit", "请填写门牌号");
		a.phone = required(p, "phone", "请填写联系电话");
		addresses.put(a.id, a);
		return map("id", a.id);
	}

	private Map<String, Object> removeAddress(User u, String id) throws ApiError {
		Address a = userAddress(u, id);
		addresses.remove(a.id);
		if (a.isDefault) {
			for (Address other : addresses.values()) {
				if (other.userId.equals(u.mobile)) { other.isDefault = true; break; }
			}
		}
		return map();
	}

	private Map<String, Object> setDefaultAddress(User u, String id) throws ApiError {
		Address chosen = userAddress(u, id);
		for (Address a : addresses.values()) {
			if (a.userId.equals(u.mobile)) a.isDefault = a == chosen;
		}
		return map();
	}

	// ---- orders ----

	private Order userOrder(User u, String id) throws ApiError {
		Order o = id == null ? null : orders.get(id);
		if (o == null || !o.userId.equals(u.mobile)) throw new ApiError("order_not_exist", "订单不存在");
		return o;
	}

	private Map<String, Object> placeOrder(User u, Map<String, String> p) throws ApiError {
		Object parsed;
		try {
			parsed = AppServer.parseJson(required(p, "products", "请选择商品"));
		} catch (RuntimeException e) {
			throw new ApiError("param_error", "商品参数错误");
		}
		if (!(parsed instanceof List) || ((List<?>) parsed).isEmpty()) throw new ApiError("param_error", "请选择商品");
		Order o = new Order();
		Set<String> goodsStores = new HashSet<String>();
		for (Object e : (List<?>) parsed) {
			Map<?, ?> m = e instanceof Map ? (Map<?, ?>) e : Collections.emptyMap();
			Goods g = goods.get(String.valueOf(m.get("id")));
			if (g == null) throw new ApiError("goods_not_exist", "所选商品已下架");
			int amount = intParam(String.valueOf(m.get("amount")), 0);
			if (amount < 1) throw new ApiError("param_error", "商品数量错误");
			o.items.add(item(g, amount));
			goodsStores.add(g.storeId);
		}
		Address address = userAddress(u, p.get("address_id"));
		o.payMethod = intParam(p.get("pay_method"), 0);

		String specifiedId = emptyToNull(p.get("specified_store_id"));
		Store specified = null;
		if (specifiedId != null) {
			specified = stores.get(specifiedId);
			if (specified == null) throw new ApiError("store_not_exist", "商家不存在");
			if (!specified.areas.contains(address.areaId)) throw new ApiError("store_outof_area", "您的收货地址不在该商家派送范围内");
			if (!specified.open) throw new ApiError("store_closed", "商家" + specified.name + "已打烊，暂不接单");
			goodsStores.add(specified.id);
		}
		List<Store> serving = new ArrayList<Store>();
		for (Store s : stores.values()) {
			if (s.open && s.areas.contains(address.areaId)) serving.add(s);
		}
		if (serving.isEmpty()) throw new ApiError("no_merchant", "您的收货地址暂无提供服务的商家");
		boolean hasCourier = false;
		for (Courier c : couriers.values()) hasCourier |= c.areas.contains(address.areaId);
		if (!hasCourier) throw new ApiError("no_express", "您的收货地址暂无提供服务的快递员");

		boolean offline = goodsStores.size() > 1;
		if (!offline) {
			// the store that will take it: the specified one, the goods' own store if it serves here,
			// else the serving store with the lowest minimum
			Store taker = specified != null ? specified : stores.get(goodsStores.iterator().next());
			if (!serving.contains(taker)) {
				taker = serving.get(0);
				for (Store s : serving) if (s.minPrice.compareTo(taker.minPrice) < 0) taker = s;
			}
			if (o.total().compareTo(taker.minPrice) < 0) {
				throw new ApiError("order_price_error", "订单金额" + money(o.total()) + "元，未达到商家" + taker.name
						+ "的起送价" + taker.minPrice.stripTrailingZeros().toPlainString() + "元");
			}
		}
		o.id = "o" + (2000 + ++seq);
		o.no = new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", seq);
		o.userId = u.mobile;
		o.status = 1;
		o.address = fullAddress(address);
		o.phone = address.phone;
		o.storeId = offline || specified == null ? null : specified.id;
		o.createTime = now();
		o.seq = seq;
		orders.put(o.id, o);
		return map("orderId", o.id, "isOfflineOrder", offline);
	}

	private static String statusName(int status) {
		switch (status) {
		case 0: return "已超时";
		case 1: return "待接单";
		case 2: return "商家已接单";
		case 3: return "配送中";
		case 5: return "待确认收货";
		case 6: return "已完成";
		case -1: return "已取消";
		default: return "处理中";
		}
	}

	private List<Object> products(Order o) {
		List<Object> list = new ArrayList<Object>();
		for (Item i : o.items) {
			list.add(map("productName", i.name, "picId", i.picId, "amount", i.amount, "unitPrice", money(i.unitPrice),
					"totalPrice", money(i.unitPrice.multiply(BigDecimal.valueOf(i.amount)))));
		}
		return list;
	}

	private Map<String, Object> orderList(User u, Map<String, String> p) throws ApiError {
		Set<Integer> statuses = new HashSet<Integer>();
		String filter = p.get("status");
		if (filter != null) {
			for (String s : filter.split(",")) if (!s.trim().isEmpty()) statuses.add(intParam(s, 0));
		}
		List<Order> mine = new ArrayList<Order>();
		for (Order o : orders.values()) {
			if (o.userId.equals(u.mobile) && (statuses.isEmpty() || statuses.contains(o.status))) mine.add(o);
		}
		Collections.sort(mine, new Comparator<Order>() { // newest first
			public int compare(Order a, Order b) {
				int c = String.valueOf(b.createTime).compareTo(String.valueOf(a.createTime));
				return c != 0 ? c : Long.compare(b.seq, a.seq);
			}
		});
		List<Object> list = new ArrayList<Object>();
		for (Order o : mine) {
			list.add(map("id", o.id, "orderNo", o.no, "orderPrice", money(o.total()), "status", o.status,
					"statusName", statusName(o.status), "productList", products(o)));
		}
		return page(list, p);
	}

	private Map<String, Object> orderDetail(Order o) {
		Store s = o.storeId == null ? null : stores.get(o.storeId);
		Courier c = o.courierId == null ? null : couriers.get(o.courierId);
		Object[] pa = o.appraise.get("postman"), sa = o.appraise.get("store");
		return map("id", o.id, "orderNo", o.no, "orderPrice", money(o.total()), "status", o.status,
				"products", products(o), "customerAddress", o.address, "customerPhone", o.phone,
				"payMethod", o.payMethod, "createTime", o.createTime, "preparedTime", o.preparedTime,
				"deliverTime", o.deliverTime,
				"postmanName", c == null ? null : c.name, "postmanPhone", c == null ? null : c.phone,
				"storeName", s == null ? null : s.name, "storePhone", s == null ? null : s.tel,
				"postmanAppraise", pa == null ? null : map("score", pa[0], "comment", pa[1]),
				"storeAppraise", sa == null ? null : map("score", sa[0], "comment", sa[1]));
	}

	private Map<String, Object> cancelOrder(Order o) throws ApiError {
		if (o.status == -1) throw new ApiError("order_cannot_cancel", "订单已取消");
		if (o.status != 0 && o.status != 1) throw new ApiError("order_cannot_cancel", "订单已被接单，无法取消");
		o.status = -1;
		return map();
	}

	private Map<String, Object> reOrder(Order o) throws ApiError {
		if (o.status != 0) throw new ApiError("order_cannot_reorder", "只有已超时的订单可以重新提交");
		o.status = 1;
		o.createTime = now();
		o.seq = ++seq;
		return map("newCreateTime", o.createTime);
	}

	private Map<String, Object> appraise(User u, Map<String, String> p) throws ApiError {
		Order o = userOrder(u, p.get("order_id"));
		String type = p.get("type");
		if (!"postman".equals(type) && !"store".equals(type)) throw new ApiError("param_error", "评价类型错误");
		int score = intParam(p.get("score"), 0);
		if (score < 1 || score > 5) throw new ApiError("param_error", "请选择1到5星");
		if (o.status != 6) throw new ApiError("order_not_finished", "订单完成后才能评价");
		if (o.appraise.containsKey(type)) throw new ApiError("already_appraised", "您已经评价过了");
		o.appraise.put(type, new Object[] { score, p.get("comment") == null ? "" : p.get("comment") });
		return map();
	}

	// ---- feedback and versions ----

	private Map<String, Object> addAdvice(Map<String, String> p, String sessionId) throws ApiError {
		String content = required(p, "adviceContent", "请填写反馈内容");
		String user = sessionId == null ? null : sessions.get(sessionId);
		advices.add(map("user", user, "adviceType", p.get("adviceType"), "content", content,
				"clientVersion", p.get("clientVersion"), "platform", p.get("platform"),
				"sysVersion", p.get("sysVersion"), "mobileType", p.get("mobileType"), "time", now()));
		System.out.println("[AppServer] feedback #" + advices.size() + " from " + user + ": " + content);
		return map();
	}

	private Map<String, Object> checkUpdates(String clientVersion) throws ApiError {
		if (intParam(clientVersion, 0) >= versionCode) return null; // up to date: success without data
		return map("versionCode", versionCode, "versionName", versionName, "versionDesc", versionDesc);
	}
}
