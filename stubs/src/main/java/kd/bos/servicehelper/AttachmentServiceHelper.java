// Stand-in for the host platform (kd.bos): attachment panels, holding what was attached to (form, pk, panel).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AttachmentServiceHelper {
    private static final Map<String, List<Map<String, Object>>> ATTACHMENTS = new ConcurrentHashMap<>();

    // stand-in: the example/tests attach a file (its URL on the file server) to a panel of a record
    public static void attach(String formId, Object pkId, String attachKey, String url) {
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("url", url);
        attachment.put("name", url.substring(url.replace('\\', '/').lastIndexOf('/') + 1));
        ATTACHMENTS.computeIfAbsent(key(formId, pkId, attachKey), k -> new ArrayList<>()).add(attachment);
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        return new ArrayList<>(ATTACHMENTS.getOrDefault(key(formId, pkId, attachKey), List.of()));
    }

    private static String key(String formId, Object pkId, String attachKey) {
        return formId + "|" + pkId + "|" + attachKey;
    }
}
