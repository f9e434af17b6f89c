package com.torlefen.neighbours;

import static org.junit.Assert.*;

import com.torlefen.data.SJson;
import com.torlefen.neighbours.service.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServerTest extends AppTestBase {

    static class Client extends MainService {
        final Map<String, String> replies = new HashMap<>();

        Client(String device) {
            super(device, "");
        }

        @Override
        protected void InvokeResult(String function, Object result) {
            replies.put(function, result.toString());
        }

        String call(String function, Runnable call) {
            replies.clear();
            call.run();
            waitFor(() -> !replies.isEmpty());
            assertFalse(replies.get("Error"), replies.containsKey("Error"));
            return replies.get(function);
        }
    }

    @Test
    public void registerLoginAndCallWithThePassword() {
        Client c = new Client("device-server-test");
        assertEquals("", c.call("Login", c::Login));
        c.call("RegisterCode", () -> c.RegisterCode("13800000001"));
        String code = server.codes.get("13800000001");
        String wrong = code.equals("000000") ? "111111" : "000000";
        assertNotEquals("成功", c.call("Register", () -> c.Register("13800000001", wrong, "张三")));
        assertEquals("成功", c.call("Register", () -> c.Register("13800000001", code, "张三")));

        SJson config = SJson.parseFrom(c.call("Login", c::Login));
        assertEquals(8, config.getValue("DES密码").length());
        assertEquals("13800000001", config.getValue("手机号"));
        c.password = config.getValue("DES密码");
        SJson changed = SJson.parseFrom(c.call("SetCurrentProjectID", () -> c.SetCurrentProjectID(1001, 7)));
        assertEquals("1001", changed.getValue("当前项目ID"));
        assertEquals("黄浦东苑", changed.getValue("当前项目"));
    }
}
