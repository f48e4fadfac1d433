/*
 * Tests library pieces directly and through MainActivity: the interstitial gate in
 * AppUtils.isAdAllowed, how FontStyleSpan fakes bold and italic, how RecomReportTask posts its
 * JSON report, and how a paid remove-ads purchase turns the app ad-free. The report test installs
 * a JVM-wide URL handler factory, which Java allows only once per JVM, and the purchase leaves
 * premium marked paid; both therefore carry over to later tests in the same JVM.
 */
package common;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import ads.banner.FontStyleSpan;
import billing.BillingHelper;
import com.exatools.metaldetector.R;
import com.google.android.gms.ads.AdView;
import com.rennenia.applib.recom.AppRank;
import com.rennenia.applib.recom.RecomReportTask;
import com.rennenia.metaldetector.AppHost;
import com.rennenia.metaldetector.activities.MainActivity;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.LinkedList;
import menu.MenuAdapter;
import org.json.JSONObject;
import resources.IdRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Library pieces, the interstitial rule, and the paid purchase (it marks premium paid for this JVM). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real Paint flags and skew for FontStyleSpan
public class LibraryTest
{
  @Test
  public void isAdAllowedCountsTriggersAndWaitsThreeMinutes()
  {
    Context c = RuntimeEnvironment.getApplication();
    SharedPreferences p = AppUtils.getPreferences(c);
    long now = System.currentTimeMillis();
    // 170000 ms is 2 min 50 s, under the 180000 ms gap that the gate needs.
    p.edit().putLong("LAST_TIME_AD_SHOWN", now - 170000).commit();
    assertFalse(AppUtils.isAdAllowed(c, "K", 3));
    assertFalse(AppUtils.isAdAllowed(c, "K", 3));
    assertFalse(AppUtils.isAdAllowed(c, "K", 3)); // third trigger, but the last ad is under 3 minutes old
    // Every call adds to the key's count, even when it returns false.
    assertEquals(3, p.getInt("K", 0));
    p.edit().putLong("LAST_TIME_AD_SHOWN", now - 180000).commit();
    assertFalse(AppUtils.isAdAllowed(c, "OTHER", 3)); // counted under its own key
    // The last ad is now at least three minutes old and the count is due, so the ad is allowed;
    // this resets the count to 0 and stamps the current time.
    assertTrue(AppUtils.isAdAllowed(c, "K", 3));
    assertEquals(0, p.getInt("K", -1));
    assertTrue(p.getLong("LAST_TIME_AD_SHOWN", 0) >= now);
    assertFalse(AppUtils.isAdAllowed(c, "K", 1)); // due by count, the ad just shown blocks it
  }

  @Test
  public void fontStyleSpanFakesWhatTheNewTypefaceLacks()
  {
    // The span's typeface is plain DEFAULT, so a bold paint keeps bold only as fake bold, and an
    // italic paint gets a -0.25 skew.
    FontStyleSpan span = new FontStyleSpan("sans-serif", Typeface.DEFAULT);
    TextPaint draw = new TextPaint();
    draw.setTypeface(Typeface.DEFAULT_BOLD);
    span.updateDrawState(draw);
    assertSame(Typeface.DEFAULT, draw.getTypeface());
    assertTrue(draw.isFakeBoldText());
    assertEquals(0f, draw.getTextSkewX(), 0f);
    TextPaint measure = new TextPaint();
    measure.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
    span.updateMeasureState(measure);
    assertSame(Typeface.DEFAULT, measure.getTypeface());
    assertFalse(measure.isFakeBoldText());
    assertEquals(-0.25f, measure.getTextSkewX(), 0f);
    TextPaint both = new TextPaint();
    both.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
    // The new typeface already has italic, so from a bold-italic paint only bold is faked and no
    // skew is added.
    new FontStyleSpan("sans-serif", Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)).updateDrawState(both);
    assertTrue(both.isFakeBoldText()); // only the style the new typeface lacks is faked
    assertEquals(0f, both.getTextSkewX(), 0f);
  }

  @Test
  public void recomReportPostsTheReport() throws Exception
  {
    // Port 0 picks a free port, the backlog holds both requests, and the 10 s timeout makes accept
    // fail instead of hanging.
    try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
      server.setSoTimeout(10000);
      // the report's host is hard-coded: its https connections go to this local socket instead
      URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
          // Keeps the path and query but sends the request over plain HTTP to the local port.
          return new URL("http", "127.0.0.1", server.getLocalPort(), u.getFile()).openConnection();
        }
      });
      LinkedList<AppRank> ranks = new LinkedList<>();
      ranks.add(new AppRank("com.samplestudio.compass", 1, Arrays.asList("sensors", "tools")));
      new RecomReportTask(2, 3, 1, 1500L, 0.5f, 0.5f, 0.25f, ranks).send();
      new RecomReportTask(1, 0, 0, 10L, 0f, 0f, 0f, null).send();
      String[] first = receive(server);
      assertEquals("POST /mobile/recom_report.php HTTP/1.1", first[0]);
      assertTrue(first[1].contains("User-Agent: APPLIB/APPS 4 YOU\n"));
      JSONObject report = new JSONObject(first[2]).getJSONObject("report");
      assertEquals(2, report.getInt("Method"));
      assertEquals(3, report.getInt("Matching"));
      assertEquals(1, report.getInt("NotInstalled"));
      assertEquals(1500L, report.getLong("Duration"));
      // MinRelev comes from the seventh constructor argument, 0.25.
      assertEquals(0.25, report.getDouble("MinRelev"), 0);
      JSONObject rank = report.getJSONArray("AppsRanks").getJSONObject(0);
      assertEquals("com.samplestudio.compass", rank.getString("AppId"));
      assertEquals(1, rank.getInt("Rank"));
      // MatchCnt is the size of the rank's category list: two entries.
      assertEquals(2, rank.getInt("MatchCnt"));
      JSONObject bare = new JSONObject(receive(server)[2]).getJSONObject("report");
      assertEquals(1, bare.getInt("Method"));
      // A null rank list leaves the AppsRanks key out of the report entirely.
      assertFalse(bare.has("AppsRanks"));
    }
  }

  @Test
  public void paidRemoveAdsMakesThePremiumApp()
  {
    // Before the purchase, the container holds a banner AdView and the advert area has a height.
    MainActivity a = AppHost.launch(true).get();
    RelativeLayout ads = a.findViewById(IdRes.adContainer);
    assertTrue(ads.getChildAt(0) instanceof AdView);
    assertTrue(a.findViewById(R.id.main_advert_layout).getLayoutParams().height > 0);
    // Marks the premium id as paid, so the remove-ads purchase succeeds.
    BillingHelper.setPaidForTest(a.getString(R.string.applib_lib_premium_id));
    ListView list = a.findViewById(IdRes.drawerList);
    MenuAdapter menu = (MenuAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    int row = 0;
    while (menu.getItemId(row) != 1100) row++;
    menu.getView(row, null, list).performClick();
    // Runs the purchase handling that the click posted.
    ShadowLooper.idleMainLooper();
    assertTrue(AppUtils.isAdFree(a));
    assertEquals(0, ads.getChildCount());
    assertEquals(0, a.findViewById(R.id.main_advert_layout).getLayoutParams().height);
    // After the purchase, the remove-ads row is gone from the menu.
    for (int i = 0; i < menu.getCount(); i++) assertNotEquals(1100, menu.getItemId(i));
  }

  /** Answers one request on the socket: its request line, headers and decoded "report" field. */
  private static String[] receive(ServerSocket server) throws IOException
  {
    try (Socket s = server.accept()) {
      // ISO-8859-1 maps each byte to one char, so reading Content-Length chars reads exactly the
      // body.
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
      String request = in.readLine(), headers = "", line;
      int length = 0;
      // The headers end at the first blank line.
      while (!(line = in.readLine()).isEmpty()) {
        headers += line + "\n";
        // 15 is the length of "content-length:", so the rest of the line is the number.
        if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
      }
      char[] body = new char[length];
      // Loops because a single read may return fewer chars than asked for.
      for (int n = 0; n < length; ) n += in.read(body, n, length - n);
      // Sends a minimal reply whose 3-byte body is "ok\n", matching the declared length.
      s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 3\r\n\r\nok\n".getBytes("ISO-8859-1"));
      s.getOutputStream().flush();
      // substring(7) drops the 7-char "report=" prefix from the decoded form body, leaving the
      // JSON.
      return new String[] { request, headers, URLDecoder.decode(new String(body), "UTF-8").substring(7) };
    }
  }
}
