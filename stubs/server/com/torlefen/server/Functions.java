/*
 * The functions of the server replacement (see NeighboursServer): the main server's, called
 * through MainService, and the project server's, called through ProjectService. Each reads or
 * changes the server's state and answers in the form its caller in the app reads.
 * CheckFace and PrepairAgency compare no faces: they check the bound id (and CheckFace the name)
 * against the resident list and take any face image.
 */
package com.torlefen.server;

import com.torlefen.data.DataTypeConv;
import com.torlefen.data.SJsonArray;
import com.torlefen.data.SJsonDictionary;
import com.torlefen.data.SNewJson;

/**
 * Turns a function name and its parameters into the reply text of the server replacement. main
 * handles the main server's calls: those in its first switch need no registered device, and the
 * rest refuse a null device. project handles the project server's calls for a registered device.
 * When project knows no function of that name, it looks for a 数据源 named in the project's 界面设置
 * buttons. Handlers read and change the server's seed lists (server.seedArray) and the per-device
 * fields of NeighboursServer.Device, so new comments, ratings and agreements stay for the server's
 * lifetime. Replies are plain status strings or JSON text, and tables take the MDDataTable form
 * built by table, row and cell.
 */
class Functions {
    final NeighboursServer server;
    /**
     * IDs given to comments added by NewsReply. They start at 100 and rise by one per reply, and
     * NewsReplyAgree and replyList find comments by this ID.
     */
    int nextCommentID = 100;

    Functions(NeighboursServer server) {
        this.server = server;
    }

    String main(String deviceID, NeighboursServer.Device device, String mobile, String function, SJsonDictionary params) {
        // This switch is answered whether or not the device is registered; every other function
        // falls through to the registration check below.
        switch (function) {
            case "CheckVersion": {
                SJsonDictionary v = (SJsonDictionary) server.seed.getAt("最新版本");
                // The version entry is copied key by key into a new dictionary, so setting 下载地址 on
                // the reply leaves the seed's own entry without that key.
                SJsonDictionary reply = new SJsonDictionary();
                for (String key : v.getKeys()) reply.setAt(key, v.getAt(key));
                reply.setValue("下载地址", server.baseUrl() + "sailingdownload.axd?md5=" + v.getValue("安装包", ""));
                return reply.toString();
            }
            case "RegisterCode": {
                // Only the length is checked, so any 11-character string passes. A six-digit code
                // is made with leading zeros (nextInt 4217 gives "004217") and kept per number, so
                // a second request replaces the first code.
                if (mobile.length() != 11) return "手机号不正确";
                String code = String.format("%06d", server.random.nextInt(1000000));
                server.codes.put(mobile, code);
                // Printed so that a test or a person can read the code, since no SMS is sent.
                System.out.println("RegisterCode " + mobile + ": " + code);
                return "验证码已发送";
            }
            case "Register": {
                // The phone comes from the params, not from the mobile argument. The code is
                // removed once it matches, so it works only once, and registering again under the
                // same deviceID replaces the earlier device.
                String phone = params.getValue("mobile", "");
                String code = server.codes.get(phone);
                if (code == null || !code.equals(params.getValue("logincode", ""))) return "验证码不正确";
                server.codes.remove(phone);
                NeighboursServer.Device d = new NeighboursServer.Device();
                d.id = deviceID;
                d.phone = phone;
                d.name = params.getValue("name", "");
                d.password = server.newPassword();
                server.devices.put(deviceID, d);
                return "成功";
            }
            case "Login":
                // An unregistered device gets an empty string rather than an error message.
                return device == null ? "" : config(device).toString();
            case "Logout":
                // Answers 成功 even when no device was registered under this ID.
                server.devices.remove(deviceID);
                return "成功";
            case "ProvinceLists":
                return list("省", null, 0).toString();
            case "CityLists":
                // Each level is filtered by its parent's ID. A missing parameter reads as 0, which
                // matches only entries whose parent key is 0 or absent.
                return list("市", "省ID", num(params, "provinceID")).toString();
            case "DistrictLists":
                return list("区县", "市ID", num(params, "cityID")).toString();
            case "NProjectLists":
                return list("项目", "区县ID", num(params, "districtID")).toString();
            case "GetProjects":
                // With an unknown projectID, project gives null, so projects answers all-zero IDs,
                // every province and only those lower items whose parent key is 0 or absent.
                return projects(project(num(params, "projectID")), false).toString();
            case "NProjectByCoordinate":
                // Unlike GetProjects, this also fills 项目ID, 服务器ID and 项目名 in 当前设置 for the nearest
                // project.
                return projects(nearest(params.getValue("coordinate", "")), true).toString();
            case "ScanBarcode":
            case "ScanBarcodeNormal":
                return params.getValue("barcode", "");
            case "GetPushNotice":
                return "[]";
        }
        if (device == null) return "设备没有注册";
        switch (function) {
            case "SetCurrentProjectID": {
                // The project's 服务器ID becomes the device's region. The project is also added to
                // the focused projects listed by FocusProjectLists.
                SJsonDictionary p = project(num(params, "projectID"));
                if (p == null) return "没有这个项目";
                device.projectID = p.getValue("ID", 0);
                device.regionID = p.getValue("服务器ID", 0);
                device.focus.add(device.projectID);
                return config(device).toString();
            }
            case "FocusProject": {
                String code = params.getValue("code", "");
                SJsonArray all = server.seedArray("项目");
                // The scanned code is compared with each project's 编码, and the first match wins.
                for (int i = 0; i < all.count(); i++) {
                    SJsonDictionary p = (SJsonDictionary) all.getAt(i);
                    if (code.equals(p.getValue("编码", ""))) {
                        device.projectID = p.getValue("ID", 0);
                        device.regionID = p.getValue("服务器ID", 0);
                        device.focus.add(device.projectID);
                        return config(device).toString();
                    }
                }
                return "请扫描基地海报上正确的二维码!";
            }
            case "FocusProjectLists": {
                SJsonArray reply = new SJsonArray();
                for (int id : device.focus) {
                    SJsonDictionary p = project(id);
                    SJsonDictionary item = new SJsonDictionary();
                    item.setValue("ID", id);
                    item.setValue("名称", p.getValue("项目", ""));
                    item.setValue("服务器ID", p.getValue("服务器ID", 0));
                    item.setValue("项目ID", id);
                    reply.add(item);
                }
                return reply.toString();
            }
            case "BindIDCode": {
                String code = params.getValue("code", "");
                // Only the length is checked, 8 to 18 characters inclusive: an 18-character code
                // passes and a 7-character one fails.
                if (code.length() < 8 || code.length() > 18) return "证件号码不正确";
                device.idCode = code;
                return config(device).toString();
            }
            case "UpdateUserDetail": {
                // Keys are applied in order, and an unknown key returns 不能修改 at once. Keys applied
                // before it stay changed.
                for (String key : params.getKeys()) {
                    String v = params.getValue(key, "");
                    switch (key) {
                        case "显示所有新闻": device.showAllNews = v; break;
                        case "头像": device.avatar = v; break;
                        case "昵称": device.nick = v; break;
                        case "真实姓名": device.realName = v; break;
                        case "性别": device.sex = v; break;
                        case "手机号": device.phone = v; break;
                        default: return "不能修改" + key;
                    }
                }
                return "成功";
            }
            case "SetToastUri":
                device.toastUri = params.getValue("toastUri", "");
                return "成功";
            case "NewsList":
                // A projectID of -1 picks the device's main list in newsTable, and number caps the
                // rows.
                return newsTable(device, -1, num(params, "number"));
            case "NewsDetail":
                return newsDetail(num(params, "newsID"));
            case "NewsReplyList":
                return replyList(num(params, "newsID"));
            case "NewsReply": {
                SJsonDictionary c = new SJsonDictionary();
                c.setValue("ID", nextCommentID++);
                c.setValue("新闻ID", num(params, "newsID"));
                c.setValue("回复ID", num(params, "replyID"));
                // The nickname falls back to the registration name when none is set.
                c.setValue("昵称", device.nick.isEmpty() ? device.name : device.nick);
                c.setValue("城市", city(device.projectID));
                c.setValue("头像", device.avatar);
                c.setValue("内容", params.getValue("content", ""));
                c.setValue("同意数", 0);
                c.setValue("反对数", 0);
                // The comment is appended to the seed list itself, so comments() and replyList
                // count and show it from now on.
                server.seedArray("评论").add(c);
                return "成功";
            }
            case "NewsReplyAgree":
            case "NewsReplyNotAgree": {
                int id = num(params, "replyID");
                SJsonDictionary c = find("评论", "ID", id);
                if (c == null) return "没有这条评论";
                String key = function.equals("NewsReplyAgree") ? "同意数" : "反对数";
                // The chosen count goes up by one and the reply is "id,count": replyID 101 with
                // 同意数 2 gives "101,3". Once 同意数 reaches 3, replyList moves the comment into 热点评论.
                int count = c.getValue(key, 0) + 1;
                c.setValue(key, count);
                return id + "," + count;
            }
        }
        return "不支持的功能:" + function;
    }

    String project(NeighboursServer.Device device, int projectID, String function, SJsonDictionary params) {
        // projectID comes from the caller, not from the params, and every function here filters by
        // it.
        if (device == null) return "设备没有注册";
        switch (function) {
            case "NewsDetail":
                return newsDetail(num(params, "newsID"));
            case "VilageList": {
                StringBuilder rows = new StringBuilder();
                SJsonArray all = server.seedArray("小区");
                for (int i = 0; i < all.count(); i++) {
                    SJsonDictionary v = (SJsonDictionary) all.getAt(i);
                    if (v.getValue("项目ID", 0) != projectID) continue;
                    if (rows.length() > 0) rows.append(',');
                    // Rows are comma-joined JSON objects that table places inside its 数据 array. A
                    // missing id becomes "0".
                    rows.append(row(new String[]{"id", "小区名称", "小区简介", "小区图片"}, new String[]{"INT", "STRING", "STRING", "STRING"},
                            v.getValue("id", "0"), v.getValue("小区名称", ""), v.getValue("小区简介", ""), v.getValue("小区图片", "")));
                }
                return table(new String[]{"id", "小区名称", "小区简介", "小区图片"}, new String[]{"INT", "STRING", "STRING", "STRING"}, rows);
            }
            case "VilageDetail": {
                SJsonDictionary v = find("小区", "id", num(params, "vilageID"));
                return v == null ? "没有这个小区" : v.toString();
            }
            case "JudgeList":
                return judgeList(device, projectID);
            case "SubmitJudge": {
                int value = num(params, "value");
                // Ratings outside 1 to 5 are refused before the stage is even looked up.
                if (value < 1 || value > 5) return "评分必须是1到5";
                SJsonDictionary stage = find("评价阶段", "评价阶段ID", num(params, "parseID"));
                if (stage == null) return "没有这个评价阶段";
                SJsonArray staff = (SJsonArray) stage.getAt("经办人");
                for (int i = 0; i < staff.count(); i++) {
                    SJsonDictionary s = (SJsonDictionary) staff.getAt(i);
                    // The rating is kept on the seed staff entry under keys that end with the
                    // device ID. Each device thus has its own rating, a new submission overwrites
                    // it, and judgeList reads it back.
                    if (s.getValue("经办人产权情况ID", 0) == num(params, "jbrcqqkID")) {
                        s.setValue("分值:" + device.id, String.valueOf(value));
                        s.setValue("评论:" + device.id, params.getValue("judge", ""));
                        return "评价成功";
                    }
                }
                return "没有这个经办人";
            }
            case "AgencyStatus":
            case "PrepairAgency": {
                SJsonDictionary resident = resident(params.getValue("idCode", ""));
                SJsonDictionary reply = new SJsonDictionary();
                // The checks run in order and the first failure answers. The resident must belong
                // to this project. AgencyStatus needs data starting with agency- and an earlier
                // agreement. PrepairAgency needs a non-empty image. retcode 1 asks for identity
                // verification first, and 2 is any other refusal.
                if (resident == null || resident.getValue("项目ID", 0) != projectID) {
                    reply.setValue("retcode", 2);
                    reply.setValue("message", "非本项目安置户不能签约");
                } else if (function.equals("AgencyStatus") && !params.getValue("data", "").startsWith("agency-")) {
                    reply.setValue("retcode", 2);
                    reply.setValue("message", "签约参数不正确");
                } else if (function.equals("AgencyStatus") && !server.agreed(device.id)) {
                    reply.setValue("retcode", 1);
                    reply.setValue("message", "需要先验证本人身份");
                } else if (function.equals("PrepairAgency") && params.getValue("image", "").isEmpty()) {
                    reply.setValue("retcode", 2);
                    reply.setValue("message", "没有人脸图像");
                } else {
                    // Records the device's agreement with the resident's 身份证, which AgencyStatus
                    // checks later through server.agreed. The message is the project's agency.html
                    // address.
                    server.agree(device.id, resident.getValue("身份证", ""));
                    reply.setValue("retcode", 0);
                    reply.setValue("message", server.projectUrl(projectID) + "agency.html");
                }
                return reply.toString();
            }
            case "GetSigningRate": {
                SJsonDictionary reply = new SJsonDictionary();
                reply.setValue("retcode", 0);
                // The rate is for the projectID in the params, not for the project this call was
                // addressed to.
                reply.setValue("message", server.signingRate(num(params, "projectID")) + "");
                return reply.toString();
            }
            case "CheckFace": {
                SJsonDictionary resident = resident(device.idCode);
                SJsonDictionary reply = new SJsonDictionary();
                // Uses the ID bound by BindIDCode. It passes only when a resident has that ID,
                // idNumber repeats it, the name equals the resident's 姓名 and an image is present.
                // Any failure gives the same message.
                boolean ok = resident != null && device.idCode.equals(params.getValue("idNumber", ""))
                        && resident.getValue("姓名", "").equals(params.getValue("name", ""))
                        && !params.getValue("image", "").isEmpty();
                reply.setValue("retcode", ok ? 0 : 1);
                reply.setValue("message", ok ? "验证通过" : "身份证号码与姓名不符");
                return reply.toString();
            }
        }
        // Fallback: each button under 界面设置 → 子项 holds 参数 as JSON text. If 参数 is a dictionary whose
        // 数据源 equals the function name, the answer is all of this project's news, uncapped by
        // Integer.MAX_VALUE.
        SJsonDictionary p = project(projectID);
        SJsonArray buttons = p == null ? new SJsonArray() : (SJsonArray) ((SJsonDictionary) p.getAt("界面设置")).getAt("子项");
        for (int i = 0; i < buttons.count(); i++) {
            SNewJson argument = parse(((SJsonDictionary) buttons.getAt(i)).getValue("参数", ""));
            if (argument instanceof SJsonDictionary && function.equals(((SJsonDictionary) argument).getValue("数据源", "")))
                return newsTable(device, projectID, Integer.MAX_VALUE);
        }
        return "不支持的功能:" + function;
    }

    static int num(SJsonDictionary params, String key) {
        // A missing key reads as "0", and surrounding spaces are trimmed before conversion.
        return DataTypeConv.ToInt(params.getValue(key, "0").trim());
    }

    SJsonDictionary find(String list, String key, int id) {
        // Linear scan that returns the first match. The key is read with a default of 0, so
        // entries lacking the key match id 0.
        SJsonArray all = server.seedArray(list);
        for (int i = 0; i < all.count(); i++) {
            SJsonDictionary d = (SJsonDictionary) all.getAt(i);
            if (d.getValue(key, 0) == id) return d;
        }
        return null;
    }

    SJsonDictionary project(int id) {
        return find("项目", "ID", id);
    }

    /** The city of a project (its 区县's 市), "" for none. */
    String city(int projectID) {
        // Follows project → 区县ID → district → 市ID → city to reach the 市 name.
        SJsonDictionary p = project(projectID);
        if (p == null) return "";
        SJsonDictionary district = find("区县", "ID", p.getValue("区县ID", 0));
        return find("市", "ID", district.getValue("市ID", 0)).getValue("市", "");
    }

    SJsonDictionary resident(String idCode) {
        // Returns the first resident whose 身份证 equals idCode exactly, or null.
        SJsonArray all = server.seedArray("安置户");
        for (int i = 0; i < all.count(); i++) {
            SJsonDictionary d = (SJsonDictionary) all.getAt(i);
            if (d.getValue("身份证", "").equals(idCode)) return d;
        }
        return null;
    }

    /** Items of a seed list whose parentKey is parentID (all when parentKey is null), as [{ID, name, ...}]. */
    SJsonArray list(String name, String parentKey, int parentID) {
        SJsonArray reply = new SJsonArray();
        SJsonArray all = server.seedArray(name);
        for (int i = 0; i < all.count(); i++) {
            SJsonDictionary d = (SJsonDictionary) all.getAt(i);
            // Items are cut down to ID, the name field and 服务器ID when the seed item has one.
            if (parentKey != null && d.getValue(parentKey, 0) != parentID) continue;
            SJsonDictionary item = new SJsonDictionary();
            item.setValue("ID", d.getValue("ID", 0));
            item.setValue(name, d.getValue(name, ""));
            if (d.getAt("服务器ID") != null) item.setValue("服务器ID", d.getValue("服务器ID", 0));
            reply.add(item);
        }
        return reply;
    }

    /** The GetProjects form: 当前设置 and the four lists along the given project's region. */
    SJsonDictionary projects(SJsonDictionary p, boolean withProject) {
        SJsonDictionary reply = new SJsonDictionary();
        SJsonDictionary current = new SJsonDictionary();
        int province = 0, city = 0, district = 0;
        // Walks up from the project: its district, that district's city, then that city's
        // province. Without a project all three stay 0.
        if (p != null) {
            district = p.getValue("区县ID", 0);
            city = find("区县", "ID", district).getValue("市ID", 0);
            province = find("市", "ID", city).getValue("省ID", 0);
            if (withProject) {
                current.setValue("项目ID", p.getValue("ID", 0));
                current.setValue("服务器ID", p.getValue("服务器ID", 0));
                current.setValue("项目名", p.getValue("项目", ""));
            }
        }
        current.setValue("省ID", province);
        current.setValue("市ID", city);
        current.setValue("区县ID", district);
        reply.setAt("当前设置", current);
        reply.setAt("省", list("省", null, 0));
        reply.setAt("市", list("市", "省ID", province));
        reply.setAt("区县", list("区县", "市ID", city));
        reply.setAt("项目", list("项目", "区县ID", district));
        return reply;
    }

    /** The project nearest to "lon,lat". */
    SJsonDictionary nearest(String coordinate) {
        // Expects "lon,lat". Without a comma, indexing parts[1] throws
        // ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
        String[] parts = coordinate.split(",");
        double lon = Double.parseDouble(parts[0]), lat = Double.parseDouble(parts[1]);
        SJsonDictionary best = null;
        double bestDistance = Double.MAX_VALUE;
        SJsonArray all = server.seedArray("项目");
        for (int i = 0; i < all.count(); i++) {
            SJsonDictionary p = (SJsonDictionary) all.getAt(i);
            double dx = p.getValue("经度", 0.0) - lon, dy = p.getValue("纬度", 0.0) - lat;
            // Compares squared differences in degrees. From (1,1), a project at (1,2) scores 1 and
            // beats one at (2,2), which scores 2. On a tie the earlier project stays, and with no
            // projects the result is null.
            if (dx * dx + dy * dy < bestDistance) {
                bestDistance = dx * dx + dy * dy;
                best = p;
            }
        }
        return best;
    }

    /** The whole config the app stores at Login, with the device's current project and details. */
    SJsonDictionary config(NeighboursServer.Device d) {
        SJsonDictionary c = new SJsonDictionary();
        // A device with no project or no bound ID gets empty strings for the fields taken from it.
        // Project and region IDs are sent as strings.
        SJsonDictionary p = project(d.projectID);
        SJsonDictionary resident = resident(d.idCode);
        c.setValue("DES密码", d.password);
        c.setValue("手机号", d.phone);
        c.setValue("用户名", d.name);
        c.setValue("昵称", d.nick);
        c.setValue("真实姓名", d.realName);
        c.setValue("性别", d.sex);
        c.setValue("头像", d.avatar);
        c.setValue("服务器地址", server.projectUrl(d.projectID));
        c.setValue("当前项目ID", String.valueOf(d.projectID));
        c.setValue("当前区域ID", String.valueOf(d.regionID));
        c.setValue("当前项目", p == null ? "" : p.getValue("项目", ""));
        c.setValue("关注所有项目", server.viewAllProjects ? "1" : "0");
        c.setValue("显示所有新闻", d.showAllNews);
        c.setValue("可以评论", "1");
        c.setValue("身份证", d.idCode);
        c.setValue("产权情况ID", resident == null ? "" : resident.getValue("产权情况ID", ""));
        c.setValue("被征收地址", resident == null ? "" : resident.getValue("被征收地址", ""));
        SNewJson ui = p == null ? null : p.getAt("界面设置");
        // The project's own 界面设置 node is placed in the config, or an empty dictionary when there
        // is none.
        c.setAt("界面设置", ui == null ? new SJsonDictionary() : ui);
        return c;
    }

    /**
     * Parallel to NEWS_TYPES: column i has caption NEWS_CAPTIONS[i] and type NEWS_TYPES[i].
     */
    static final String[] NEWS_CAPTIONS = {"id", "新闻种类ID", "标题", "发布日期", "发布人", "评论数", "标题图片"};
    static final String[] NEWS_TYPES = {"INT", "INT", "STRING", "DATETIME", "STRING", "INT", "STRING"};

    /** News rows: of one project (projectID > 0), or for the device's main list (general and its project's). */
    String newsTable(NeighboursServer.Device device, int projectID, int number) {
        StringBuilder rows = new StringBuilder();
        SJsonArray all = server.seedArray("新闻");
        // Walks the seed list from its end, so the newest news comes first. number counts down
        // with each row taken, and zero or less gives an empty table.
        for (int i = all.count() - 1; i >= 0 && number > 0; i--) {
            SJsonDictionary n = (SJsonDictionary) all.getAt(i);
            int p = n.getValue("项目ID", 0);
            // With projectID > 0, only that project's news is shown. Otherwise the list holds
            // general news (项目ID 0) and the device's project's news, or all news when 显示所有新闻 is
            // "1".
            boolean show = projectID > 0 ? p == projectID
                    : p == 0 || p == device.projectID || "1".equals(device.showAllNews);
            if (!show) continue;
            if (rows.length() > 0) rows.append(',');
            int id = n.getValue("id", 0);
            rows.append(row(NEWS_CAPTIONS, NEWS_TYPES, String.valueOf(id), n.getValue("新闻种类ID", "0"),
                    n.getValue("标题", ""), n.getValue("发布日期", ""), n.getValue("发布人", ""),
                    String.valueOf(comments(id)), n.getValue("标题图片", "")));
            number--;
        }
        return table(NEWS_CAPTIONS, NEWS_TYPES, rows);
    }

    int comments(int newsID) {
        int count = 0;
        SJsonArray all = server.seedArray("评论");
        for (int i = 0; i < all.count(); i++)
            if (((SJsonDictionary) all.getAt(i)).getValue("新闻ID", 0) == newsID) count++;
        return count;
    }

    static String cell(String type, String value) {
        // Each value is wrapped as {DataType, OldValue, NewValue}, with both values equal.
        SJsonDictionary c = new SJsonDictionary();
        c.setValue("DataType", type);
        c.setValue("OldValue", value);
        c.setValue("NewValue", value);
        return c.toString();
    }

    static String row(String[] captions, String[] types, String... values) {
        SJsonDictionary r = new SJsonDictionary();
        // Captions, types and values line up by index, so values needs at least captions.length
        // entries. The cell text is parsed back into a node so it nests as an object.
        for (int i = 0; i < captions.length; i++)
            r.setAt(captions[i], (SJsonDictionary) parse(cell(types[i], values[i])));
        return r.toString();
    }

    static SNewJson parse(String s) {
        // Turns the parser's checked exception into an unchecked one, so callers need no throws
        // clause.
        try {
            return SNewJson.parse(s);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The MDDataTable JSON form. */
    static String table(String[] captions, String[] types, CharSequence rows) {
        // Column definitions come from the parallel arrays. rows is inserted into 数据 as it is, so
        // it must already be comma-joined row objects.
        SJsonArray columns = new SJsonArray();
        for (int i = 0; i < captions.length; i++) {
            SJsonDictionary c = new SJsonDictionary();
            c.setValue("Caption", captions[i]);
            c.setValue("DataType", types[i]);
            columns.add(c);
        }
        return "{\"列定义\":" + columns + ",\"数据\":[" + rows + "],\"默认列\":\"id\"}";
    }

    String newsDetail(int id) {
        SJsonDictionary n = find("新闻", "id", id);
        return n == null ? "没有这条新闻" : n.toString();
    }

    String replyList(int newsID) {
        SJsonArray hot = new SJsonArray(), user = new SJsonArray();
        SJsonArray all = server.seedArray("评论");
        for (int i = 0; i < all.count(); i++) {
            SJsonDictionary c = (SJsonDictionary) all.getAt(i);
            if (c.getValue("新闻ID", 0) != newsID) continue;
            // Each comment is copied through its JSON text, so adding 头像 or 回复内容 leaves the seed
            // comment unchanged.
            SJsonDictionary item = (SJsonDictionary) parse(c.toString());
            if (item.getAt("头像") == null) item.setValue("头像", "");
            // When 回复ID names an existing comment, a copy of that comment is attached as a
            // one-element 回复内容 array.
            SJsonDictionary parent = find("评论", "ID", c.getValue("回复ID", 0));
            if (parent != null) {
                SJsonArray replied = new SJsonArray();
                replied.add(parse(parent.toString()));
                item.setAt("回复内容", replied);
            }
            (c.getValue("同意数", 0) >= 3 ? hot : user).add(item);
        }
        SJsonDictionary reply = new SJsonDictionary();
        reply.setAt("热点评论", hot);
        reply.setAt("用户评论", user);
        return reply.toString();
    }

    /** The stages with their staff, each with this device's own rating (分值 "0": not rated yet). */
    String judgeList(NeighboursServer.Device device, int projectID) {
        SJsonArray stages = new SJsonArray();
        SJsonArray all = server.seedArray("评价阶段");
        for (int i = 0; i < all.count(); i++) {
            SJsonDictionary s = (SJsonDictionary) all.getAt(i);
            // Only this project's stages are listed. Each staff entry carries this device's own
            // rating, "0" and "" when it has not rated.
            if (s.getValue("项目ID", 0) != projectID) continue;
            SJsonDictionary stage = new SJsonDictionary();
            stage.setValue("评价阶段", s.getValue("评价阶段", ""));
            stage.setValue("评价阶段ID", s.getValue("评价阶段ID", "0"));
            SJsonArray staff = new SJsonArray(), seedStaff = (SJsonArray) s.getAt("经办人");
            for (int j = 0; j < seedStaff.count(); j++) {
                SJsonDictionary st = (SJsonDictionary) seedStaff.getAt(j);
                SJsonDictionary item = new SJsonDictionary();
                item.setValue("经办人ID", st.getValue("经办人ID", "0"));
                item.setValue("经办人产权情况ID", st.getValue("经办人产权情况ID", "0"));
                item.setValue("分值", st.getValue("分值:" + device.id, "0"));
                item.setValue("评论", st.getValue("评论:" + device.id, ""));
                staff.add(item);
            }
            stage.setAt("评价经办人", staff);
            stages.add(stage);
        }
        SJsonDictionary reply = new SJsonDictionary();
        reply.setAt("评价", stages);
        // The full seed staff list is sent alongside the stages, whatever the project.
        reply.setAt("经办人", server.seedArray("经办人"));
        return reply.toString();
    }

}
