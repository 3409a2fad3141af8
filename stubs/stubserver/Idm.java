// Stand-in for the document store IDM behind the API gateway, which can't be had here: search by
// the query the app writes, upload of base64 JSON items, and streaming a document's bytes by pid.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Idm {

    private static final Pattern ATTRIBUTE = Pattern.compile("@(\\w+)\\s*=\\s*\"([^\"]*)\"");

    private final Store store;
    private int nextPid = 1;

    public Idm(Store store) {
        this.store = store;
    }

    /**
     * The query {@code /MDS_GenericDocument[@MDS_EntityType="..." AND @MDS_AccountingEntity= "..." AND @MDS_id1= "..."]}
     * -> {"items":{"item":[{"pid","resrs":{"res":[{"filename","mimetype","url"}]}}]}}. streamBase is the
     * URL up to and including "/IDM/api/items/".
     */
    public String search(String query, String streamBase) {
        Map<String, String> wanted = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(query);
        while (m.find()) wanted.put(m.group(1), m.group(2));
        JsonArray items = new JsonArray();
        for (Store.Document d : store.data.documents) {
            if (!d.entityType.equals(wanted.get("MDS_EntityType")) || !d.id1.equals(wanted.get("MDS_id1"))
                    || !sameEntity(d.accountingEntity, wanted.get("MDS_AccountingEntity"))) continue;
            JsonObject res = new JsonObject();
            res.addProperty("filename", d.filename);
            res.addProperty("mimetype", d.mimetype);
            res.addProperty("url", streamBase + d.pid + "/resource/stream?%24webdav=false");
            JsonArray resList = new JsonArray();
            resList.add(res);
            JsonObject resrs = new JsonObject();
            resrs.add("res", resList);
            JsonObject item = new JsonObject();
            item.addProperty("pid", d.pid);
            item.addProperty("entityName", "MDS_GenericDocument");
            item.add("resrs", resrs);
            items.add(item);
        }
        JsonObject list = new JsonObject();
        list.add("item", items);
        JsonObject answer = new JsonObject();
        answer.add("items", list);
        return answer.toString();
    }

    /** "infor.ln.0100" and "infor.ln.100" name the same company. */
    private static boolean sameEntity(String a, String b) {
        if (a == null || b == null) return false;
        int i = a.lastIndexOf('.'), j = b.lastIndexOf('.');
        return a.substring(0, i + 1).equals(b.substring(0, j + 1)) && Store.strip(a.substring(i + 1)).equals(Store.strip(b.substring(j + 1)));
    }

    /** Stores the uploaded item so the next search finds it; answers {"item":{"pid":..}}. */
    public String upload(String json) {
        JsonObject item = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("item");
        Store.Document d = new Store.Document();
        for (JsonElement a : item.getAsJsonObject("attrs").getAsJsonArray("attr")) {
            String name = a.getAsJsonObject().get("name").getAsString(), value = a.getAsJsonObject().get("value").getAsString();
            if (name.equals("MDS_EntityType")) d.entityType = value;
            if (name.equals("MDS_id1")) d.id1 = value;
            if (name.equals("MDS_AccountingEntity")) d.accountingEntity = value;
        }
        JsonObject res = item.getAsJsonObject("resrs").getAsJsonArray("res").get(0).getAsJsonObject();
        d.filename = res.get("filename").getAsString();
        d.mimetype = res.get("mimetype").getAsString();
        d.bytes = Base64.getMimeDecoder().decode(res.get("base64").getAsString());
        if (d.entityType == null || d.id1 == null || d.accountingEntity == null)
            throw new IllegalArgumentException("MDS_EntityType, MDS_id1 and MDS_AccountingEntity are required");
        d.pid = "MDS_GenericDocument-" + (1000 + nextPid++) + "-LATEST";
        // An upload lives only in this object's in-memory list and is lost when the process ends,
        // unlike the real document store, which keeps what it receives.
        store.data.documents.add(d);
        JsonObject out = new JsonObject();
        out.addProperty("pid", d.pid);
        out.addProperty("filename", d.filename);
        JsonObject answer = new JsonObject();
        answer.add("item", out);
        return answer.toString();
    }

    /** The document with this pid, or null. */
    public Store.Document document(String pid) {
        for (Store.Document d : store.data.documents)
            if (d.pid.equals(pid)) return d;
        return null;
    }
}
