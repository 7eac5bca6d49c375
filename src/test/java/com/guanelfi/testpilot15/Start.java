package com.guanelfi.testpilot15;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.yaml.snakeyaml.Yaml;

import unnamed.Answer;
import unnamed.MethodCall;

// The start: sends each call of the file named by -Dcalls on testpilot/device and prints its answer.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // setup runs onCreate, which registers the testpilot/device handler.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // JSON is YAML: this reads the call as maps and lists
            Map call = new Yaml().load(line);
            // A new Answer per call. It waits up to 5 s and prints "no answer" if nothing arrives.
            Answer answer = new Answer();
            activity.registry.send("testpilot/device", new MethodCall((String) call.get("method"), call.get("arguments")), answer);
            // JSONObject.wrap turns maps and lists into printable JSON.
            System.out.println(call.get("method") + " -> " + JSONObject.wrap(answer.await()));
        }
    }
}
