/*
 * Keeps forwarding entries (user, token, forward URL) in an in-memory map. The map is loaded from
 * a JSON file once the bean is built and rewritten in full after each update. The GET endpoint
 * adds or replaces an entry only for user names listed in a whitelist file, and a lock serializes
 * those writes. The POST endpoint finds an entry by token and keeps the scheme, host and port of
 * its forward URL. It appends the incoming path and query, copies the request headers, posts the
 * body there, and relays the upstream status and body.
 */
package com.soldalix.forwardapidemo.demos.web;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class ForwardController {
    private static final Logger log = LoggerFactory.getLogger(ForwardController.class);

    /**
     * Keyed by user name, or by token for loaded entries without a user. A ConcurrentHashMap lets
     * forwardRequest scan the values while updateForward writes.
     */
    private final Map<String, JSONObject> forwardListMap; // forward_list在内存中以Map保存
    private final String filePath;   // forward_list.json的文件路径
    private final String allowUserFilePath;  // allow_user.txt的文件路径

    // 初始化配置文件路径
    public ForwardController(@Value("${file.path}") String filePath, @Value("${allow.user.file.path}") String allowUserFilePath) {
        // Both paths come from the properties file.path and allow.user.file.path.
        this.forwardListMap = new ConcurrentHashMap<>();
        this.filePath = filePath;
        this.allowUserFilePath = allowUserFilePath;
    }

    // 在服务器启动时加载forward list，或新建forward list
    @PostConstruct
    public void loadForwardList() {
        // Runs once through @PostConstruct, so the map is filled before requests are served.
        File file = new File(filePath);

        if(file.exists()){  // forward list文件存在
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                StringBuilder jsonData = new StringBuilder();
                String line;
                // Lines are joined without line breaks, which JSON treats as whitespace between
                // tokens.
                while ((line = reader.readLine()) != null) {
                    jsonData.append(line);
                }
                try{
                    JSONArray jsonArray = new JSONArray(jsonData.toString());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        // getString throws when an element lacks "token", which sends the whole
                        // file to the rewrite below; "user" is optional.
                        String token = obj.getString("token");
                        // 与updateForward一致，以用户名为键；缺少user时退回token
                        forwardListMap.put(obj.optString("user", token), obj);
                    }
                    log.info("Forward list 转发列表已成功加载");
                } catch (Exception e) {  // 配置文件内数据格式错误
                    log.error("Forward list 格式不正确，正在重写");
                    // Entries put into the map before the failing element stay in memory and are
                    // written back on the next save.
                    initializeFile(file);
                }
            } catch (IOException e) {  // 读取配置文件失败
                // A read failure leaves the file untouched and the map empty or partly filled.
                log.error("Forward list 加载失败：{}", e.getMessage());
            }
        } else {  // 不存在配置文件，重新建立
            log.warn("未在指定路径找到forward_list.json文件，正在新建");
            try {
                // A missing parent directory makes createNewFile throw, which the catch below
                // logs; the map stays empty either way.
                if (file.createNewFile()) {  // 如果新建文件成功，则写入空JSON数组
                    try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                        writer.write("[]");  // 写入空的JSON数组
                        log.info("已新建forward_list.json文件: {}", filePath);
                    }
                } else {
                    log.error("新建forward_list.json文件失败: {}", filePath);
                }
            } catch (IOException e) {
                log.error("新建forward_list.json文件失败: {}", e.getMessage());
            }
        }
    }

    /**
     * Truncates the file to an empty JSON array; it is only called when parsing fails.
     */
    private void initializeFile(File file) {
        try {
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                writer.write("[]");  // 使用空数组初始化文件
                log.info("File initialized with empty JSON array at: {}", filePath);
            }
        } catch (IOException e) {
            log.error("Error initializing file: {}", e.getMessage());
        }
    }

    // 1. 修改forward_list列表
    @GetMapping("update_forward")
    public synchronized String updateForward(@RequestParam String user, @RequestParam String token, @RequestParam String forward) {
        // The user is trimmed before the whitelist check and before it becomes the map key, so "u1
        // " and "u1" share one entry.
        user = user.trim();
        // The whitelist is reread from disk on every call, so edits apply without a restart.
        if (!isUserAllowed(user)) {
            return "User not allowed: " + user;
        }

        // 直接将数据放入内存中的Map，同时更新forwardList
        JSONObject newEntry = new JSONObject();
        newEntry.put("user", user);
        newEntry.put("token", token);
        newEntry.put("forward", forward);

        // Replaces any earlier entry for this user, so its old token no longer matches in
        // findUserByToken.
        forwardListMap.put(user, newEntry);  // 更新内存中的列表

        // The method is synchronized, so saves never interleave; a failed save is only logged, and
        // the entry and success message stand.
        saveForwardListToDisk();  // 将更新后的列表写入磁盘

        return "Forward list updated successfully for user: " + user;
    }


    // 检查用户是否在允许的白名单中
    private boolean isUserAllowed(String user) {
        // Without the file, every user is rejected.
        File allowUserFile = new File(allowUserFilePath);
        if (!allowUserFile.exists()) {
            log.error("Allow user file not found: {}", allowUserFilePath);
            return false;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(allowUserFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each whitelist line is trimmed before an exact, case-sensitive match.
                if (line.trim().equals(user)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // A read error counts as not allowed.
            log.error("Error reading allow user file: {}", e.getMessage());
        }
        return false;
    }

    // 将更新的列表写入磁盘
    private void saveForwardListToDisk() {
        // 将内存中的forwardList写入forward_list.json
        JSONArray jsonArray = new JSONArray();
        // The entry order on disk follows the map's iteration order, not insertion order.
        for (JSONObject obj : forwardListMap.values()) {
            jsonArray.put(obj);
        }

        // FileWriter truncates the file first, then writes the whole list with an indent of 4.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath))) {
            writer.write(jsonArray.toString(4));  // 格式化缩进
            log.info("Forward list saved to disk.");
        } catch (IOException e) {
            log.error("Error saving forward list: {}", e.getMessage());
        }
    }

    // 2. 转发服务
    @PostMapping("/v1/message")
    public ResponseEntity<String> forwardRequest(@RequestParam String token, @RequestBody String body, HttpServletRequest request) {
        // 在forwardList中查找用户
        JSONObject userEntry = findUserByToken(token);
        // No entry with this exact token gives 401 and nothing is sent upstream.
        if (userEntry == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("Invalid token.");
        }

        // 获取转发的URL
        String forwardUrl = userEntry.getString("forward");

        // 拼接原始路径和参数
        String originalPath = request.getRequestURI();
        // The query string still holds the token parameter, so it reaches the upstream as well.
        String queryString = request.getQueryString();
        String newUrl = buildNewUrl(forwardUrl, originalPath, queryString);

        try {
            // 发送POST请求
            URL url = new URL(newUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);

            // 复制原始请求的请求头
            Enumeration<String> headerNames = request.getHeaderNames();
            // getHeader returns only the first value of a repeated header, and setRequestProperty
            // keeps one value per name.
            while (headerNames.hasMoreElements()) {
                String headerName = headerNames.nextElement();
                String headerValue = request.getHeader(headerName);
                connection.setRequestProperty(headerName, headerValue);
            }

            // 写入POST请求body
            try (OutputStream os = connection.getOutputStream()) {
                // The body arrives as a String and is re-encoded as UTF-8.
                byte[] input = body.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            // 获取响应
            int statusCode = connection.getResponseCode();
            String response = readResponse(connection);

            // Only the upstream status and body are relayed; upstream response headers are not
            // copied.
            return ResponseEntity.status(statusCode).body(response);

        } catch (Exception e) {
            // Any failure here, including a malformed URL or a refused connection, becomes a 500
            // with a fixed message.
            log.error("Error forwarding request to {}: {}", newUrl, e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error forwarding request.");
        }
    }

    // 通过token查找用户
    private JSONObject findUserByToken(String token) {
        // Linear scan over all entries; getString is safe because loaded and new entries always
        // carry a token.
        for (JSONObject obj : forwardListMap.values()) {
            if (obj.getString("token").equals(token)) {
                return obj;
            }
        }
        return null;
    }

    // 拼接原始路径和参数
    private String buildNewUrl(String forwardUrl, String originalPath, String originalQuery) {
        try{
            URL url = new URL(forwardUrl);

            // 获取协议、域名和端口，如果端口为-1则设置为默认端口
            String protocol = url.getProtocol();
            String host = url.getHost();
            int port = url.getPort() == -1 ? (protocol.equals("https") ? 443 : 80) : url.getPort();

            // 构建新的URL
            StringBuilder newUrl = new StringBuilder(protocol + "://" + host + ":" + port + originalPath);

            // A null or empty query adds no "?".
            if (originalQuery != null && !originalQuery.isEmpty()) {
                newUrl.append("?").append(originalQuery);
            }
            return newUrl.toString();
        } catch (MalformedURLException e) {
            // forward_url格式错误时返回原始URL
        }
        // A malformed forward URL comes back unchanged, so new URL in forwardRequest fails again
        // and the caller gets 500.
        return forwardUrl;
    }

    // 读取响应
    private String readResponse(HttpURLConnection connection) throws IOException {
        // 上游返回错误状态码时，body在errorStream中
        InputStream body = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        // getErrorStream can return null when an error response has no body.
        if (body == null) {  // 错误状态码但没有body
            return "";
        }
        try (InputStreamReader isr = new InputStreamReader(body, StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(isr)) {
            StringBuilder response = new StringBuilder();
            // Reads in 4096-char chunks, so newlines survive, unlike the readLine loops elsewhere.
            char[] buffer = new char[4096];  // 按块读取，保留换行
            int count;
            while ((count = reader.read(buffer)) != -1) {
                response.append(buffer, 0, count);
            }
            return response.toString();
        }
    }
}
