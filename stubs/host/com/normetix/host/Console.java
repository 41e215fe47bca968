// Stand-in for the app's JavaScript side, as a console: reads JsSide lines from standard input until it ends.
package com.normetix.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** The start command: MainApplication and MainActivity under Robolectric, then one JsSide line at a time. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class Console {
  public static void main(String[] args) {
    Result result = new JUnitCore().run(Console.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    JsSide js = JsSide.start();
    System.out.println("started " + js.activity.getClass().getName() + "; modules: " + js.modules.keySet());
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
    for (String line; (line = in.readLine()) != null; ) {
      System.out.println("> " + line);
      try {
        js.run(line);
      } catch (Throwable e) {
        System.out.println("error " + e);
      }
    }
  }
}
