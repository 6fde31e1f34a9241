package io.dcloud.feature.uniapp;

import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import org.junit.After;
import org.junit.Before;

/** Starts the modules as the host does and calls them as a calls file would. */
public abstract class HostTest {
    protected UniHost host;

    @Before
    public void startHost() throws Exception {
        host = new UniHost();
        host.start();
    }

    @After
    public void stopHost() throws Exception {
        host.stop();
    }

    protected Object call(String module, String method, String argsJson) throws Exception {
        return host.call(module, method, JSON.parseArray(argsJson));
    }

    /** Everything that one callback has answered so far, as JSON. */
    protected String said(String callback) {
        UniHost.PrintingCallback answers = host.callbacks.get(callback);
        return answers == null ? "" : JSON.toJSONString(answers.answers);
    }

    /** Pumps the main looper until the callback has said the text, failing after 5 s. */
    protected void await(String callback, String text) {
        long end = System.currentTimeMillis() + 5000;
        while (!said(callback).contains(text) && System.currentTimeMillis() < end) {
            UniHost.pump(50);
        }
        assertTrue(callback + " said " + said(callback), said(callback).contains(text));
    }
}
