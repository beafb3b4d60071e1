/*
 * Part of the backend stand-in (see BackendServer): the com.ixvoro libraries' calls (app update, slide
 * captcha), with an in-memory store. Paths, under /ixvoro/ (= the setting ixvoro.baseUrl):
 *
 *   captcha (VerifyConfig base URL = ixvoro.baseUrl; header best-captcha-source: android)
 *     POST api/captcha/init            form appKey, type   -> data {type:"slide_pic", instanceId}
 *     GET  api/captcha/image/{appKey}/{instanceId}          -> data {image, cropImage} (base64 PNG); each call
 *                                                             draws a new puzzle with a random gap;
 *                                                             code 5001 when the instance is unknown/expired
 *     POST api/captcha/verify/first    form appKey, instanceId, verifyReq (piece centre, % of the image width)
 *                                                           -> success + data {code, validate} when the piece
 *                                                             centre is within 3 % of the gap's centre
 *   app update (AppUpdate apiUrl = ixvoro.baseUrl + "api/app/update")
 *     GET  api/app/update              query packageName, versionCode, siteCode
 *                                                           -> data {versionCode, versionName, description,
 *                                                             url, md5, size} of the latest published release;
 *                                                             with none published, data {versionCode} as asked
 *     GET  api/app/apk/{packageName}-{versionCode}.apk     -> the release's package bytes
 *     POST api/app/publish             form packageName, versionCode, versionName, description
 *                                                           -> publishes a release (its package is made here)
 */
package backend;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

final class IxvoroApi implements BackendServer.Handler {

    static final String PREFIX = "/ixvoro/";
    static final String SLIDE = "slide_pic";
    static final int IMAGE_W = 300;
    static final int IMAGE_H = 150;
    static final int PIECE = 50;
    /** how far (percent of the image width) the dropped piece's centre may be from the gap's */
    static final double TOLERANCE_PERCENT = 3;
    static final long INSTANCE_TTL_MILLIS = 5 * 60 * 1000;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Instance> instances = new ConcurrentHashMap<>();
    private final Map<String, Release> releases = new ConcurrentHashMap<>();

    private static final class Instance {
        final String appKey;
        final long created = System.currentTimeMillis();
        volatile int gapX = -1;
        volatile boolean used;

        Instance(String appKey) {
            this.appKey = appKey;
        }
    }

    private static final class Release {
        String packageName;
        long versionCode;
        String versionName;
        String description;
        byte[] apk;
        String md5;
    }

    @Override
    public BackendServer.Reply handle(BackendServer.Request request) throws Exception {
        if (!request.path.startsWith(PREFIX)) return null;
        String path = request.path.substring(PREFIX.length());
        if (path.equals("api/captcha/init")) return init(request);
        if (path.startsWith("api/captcha/image/")) return image(path.substring("api/captcha/image/".length()));
        if (path.equals("api/captcha/verify/first")) return verify(request);
        if (path.equals("api/app/update")) return update(request);
        if (path.startsWith("api/app/apk/")) return apk(path.substring("api/app/apk/".length()));
        if (path.equals("api/app/publish")) return publish(request);
        return null;
    }

    // ---- slide captcha ----

    private BackendServer.Reply init(BackendServer.Request request) {
        String appKey = request.param("appKey");
        if (appKey == null || appKey.isEmpty()) return fail("4001", "appKey is required");
        String id = UUID.randomUUID().toString().replace("-", "");
        instances.put(id, new Instance(appKey));
        return ok("{\"type\":\"" + SLIDE + "\",\"instanceId\":\"" + id + "\"}");
    }

    private Instance live(String appKey, String id) {
        Instance in = id == null ? null : instances.get(id);
        if (in == null || !in.appKey.equals(appKey) || in.used
                || System.currentTimeMillis() - in.created > INSTANCE_TTL_MILLIS) {
            if (in != null) instances.remove(id);
            return null;
        }
        return in;
    }

    private BackendServer.Reply image(String rest) throws IOException {
        String[] parts = rest.split("/");
        Instance in = parts.length == 2 ? live(parts[0], parts[1]) : null;
        if (in == null) return fail("5001", "instance expired");
        int gapX = PIECE + 10 + random.nextInt(IMAGE_W - 2 * PIECE - 20);
        int gapY = 10 + random.nextInt(IMAGE_H - PIECE - 20);
        in.gapX = gapX;

        BufferedImage background = new BufferedImage(IMAGE_W, IMAGE_H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = background.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, randomColor(), IMAGE_W, IMAGE_H, randomColor()));
        g.fillRect(0, 0, IMAGE_W, IMAGE_H);
        for (int i = 0; i < 12; i++) {
            g.setColor(randomColor());
            int s = 15 + random.nextInt(45);
            g.fillOval(random.nextInt(IMAGE_W), random.nextInt(IMAGE_H), s, s);
        }
        g.dispose();

        // the piece: the gap's pixels at the same height, in a strip as tall as the image
        BufferedImage crop = new BufferedImage(PIECE, IMAGE_H, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < PIECE; y++) {
            for (int x = 0; x < PIECE; x++) {
                crop.setRGB(x, gapY + y, 0xff000000 | background.getRGB(gapX + x, gapY + y));
            }
        }
        Graphics2D gc = crop.createGraphics();
        gc.setColor(Color.WHITE);
        gc.drawRect(0, gapY, PIECE - 1, PIECE - 1);
        gc.dispose();

        // the gap: darkened, with a light border
        Graphics2D gb = background.createGraphics();
        gb.setColor(new Color(0, 0, 0, 150));
        gb.fillRect(gapX, gapY, PIECE, PIECE);
        gb.setColor(new Color(255, 255, 255, 200));
        gb.drawRect(gapX, gapY, PIECE - 1, PIECE - 1);
        gb.dispose();

        return ok("{\"image\":\"" + base64Png(background) + "\",\"cropImage\":\"" + base64Png(crop) + "\"}");
    }

    private BackendServer.Reply verify(BackendServer.Request request) {
        Instance in = live(request.param("appKey"), request.param("instanceId"));
        if (in == null) return fail("5001", "instance expired");
        double percent;
        try {
            percent = Double.parseDouble(request.param("verifyReq"));
        } catch (RuntimeException e) {
            return fail("4002", "bad verifyReq");
        }
        if (in.gapX < 0) return fail("4003", "no image loaded");
        double expected = (in.gapX + PIECE / 2.0) * 100.0 / IMAGE_W;
        if (!(Math.abs(percent - expected) <= TOLERANCE_PERCENT)) {
            // the next image request draws a new puzzle for this instance
            in.gapX = -1;
            return fail("4004", "验证失败");
        }
        in.used = true;
        String validate = UUID.randomUUID().toString().replace("-", "");
        return ok("{\"code\":\"100\",\"validate\":\"" + validate + "\",\"verifyReq\":\"" + request.param("verifyReq") + "\"}");
    }

    private Color randomColor() {
        return new Color(60 + random.nextInt(180), 60 + random.nextInt(180), 60 + random.nextInt(180));
    }

    private static String base64Png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    // ---- app update ----

    private BackendServer.Reply publish(BackendServer.Request request) throws IOException {
        Release r = new Release();
        r.packageName = request.param("packageName");
        try {
            r.versionCode = Long.parseLong(request.param("versionCode"));
        } catch (RuntimeException e) {
            return fail("4002", "versionCode is required");
        }
        if (r.packageName == null || r.packageName.isEmpty()) return fail("4002", "packageName is required");
        r.versionName = request.params.getOrDefault("versionName", String.valueOf(r.versionCode));
        r.description = request.params.getOrDefault("description", "");
        r.apk = makePackage(r);
        r.md5 = md5(r.apk);
        releases.put(r.packageName, r);
        return ok(releaseJson(r, request));
    }

    private BackendServer.Reply update(BackendServer.Request request) {
        String packageName = request.param("packageName");
        Release r = packageName == null ? null : releases.get(packageName);
        if (r == null) {
            // none published: the asker's own version is the newest there is
            try {
                return ok("{\"versionCode\":" + Long.parseLong(request.param("versionCode")) + "}");
            } catch (RuntimeException e) {
                return fail("4002", "versionCode is required");
            }
        }
        return ok(releaseJson(r, request));
    }

    private BackendServer.Reply apk(String name) {
        for (Release r : releases.values()) {
            if (name.equals(apkName(r))) {
                return new BackendServer.Reply(200, "application/vnd.android.package-archive", r.apk);
            }
        }
        return new BackendServer.Reply(404, "text/plain", ("no package " + name).getBytes(StandardCharsets.UTF_8));
    }

    private static String apkName(Release r) {
        return r.packageName + "-" + r.versionCode + ".apk";
    }

    private static String releaseJson(Release r, BackendServer.Request request) {
        String host = request.header("host");
        String url = "http://" + (host == null ? "127.0.0.1" : host) + PREFIX + "api/app/apk/" + apkName(r);
        return "{\"versionCode\":" + r.versionCode + ",\"versionName\":\"" + esc(r.versionName)
                + "\",\"description\":\"" + esc(r.description) + "\",\"url\":\"" + url
                + "\",\"md5\":\"" + r.md5 + "\",\"size\":" + r.apk.length + "}";
    }

    /** A zip (the container of an apk) naming the release. */
    private static byte[] makePackage(Release r) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("META-INF/RELEASE"));
            zip.write((r.packageName + " " + r.versionName + " (" + r.versionCode + ")\n" + r.description)
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- envelope ----

    private static BackendServer.Reply ok(String dataJson) {
        return BackendServer.Reply.json("{\"code\":\"100\",\"success\":true,\"message\":\"成功\",\"data\":" + dataJson + "}");
    }

    private static BackendServer.Reply fail(String code, String message) {
        return BackendServer.Reply.json("{\"code\":\"" + code + "\",\"success\":false,\"message\":\"" + esc(message) + "\",\"data\":null}");
    }

    private static String esc(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.toString();
    }
}
