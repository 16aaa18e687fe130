/*
 * Full-screen notice shown in place of another app, built in code without a layout file. The
 * intent's "pkg" names that app and "why" carries a JSON object whose type picks the message and
 * buttons. "prio" asks for a number of chapters, "dawn" asks for prayer and offers a 10-second
 * hold to skip for today, and other types offer a 5-minute break. Break and skip are written to
 * CmfBlockService's preferences. Every exit either opens MainActivity, relaunches the app or goes
 * to the home screen, and then finishes.
 */
package zw.cmf.wordconnect;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class BlockActivity extends Activity {
    /**
     * Converts dp to pixels by the screen density, truncating. Example: at density 2.75, dp(30) =
     * 82.5, which becomes 82.
     */
    private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density); }

    /**
     * gold gives a filled button with dark text. Otherwise it is transparent with a 1dp outline
     * and gold text. Both are full width, 52dp high, with 12dp above.
     */
    private Button btn(String t, boolean gold) {
        Button b = new Button(this);
        b.setText(t); b.setAllCaps(false); b.setTextSize(16);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(dp(30));
        if (gold) { g.setColor(Color.parseColor("#E9BD5E")); b.setTextColor(Color.parseColor("#1A1200")); }
        else { g.setColor(Color.TRANSPARENT); g.setStroke(dp(1), Color.parseColor("#5A5230")); b.setTextColor(Color.parseColor("#E9BD5E")); }
        b.setBackground(g);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        lp.topMargin = dp(12);
        b.setLayoutParams(lp);
        return b;
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        final String pkg = getIntent().getStringExtra("pkg");
        String why = getIntent().getStringExtra("why");
        // These defaults stay when "why" is missing or fails to parse, so the screen then shows
        // the "prio" message asking for 1 chapter.
        String name = "Word before world", type = "prio"; int need = 1;
        try { JSONObject o = new JSONObject(why);
            name = o.optString("name", name); type = o.optString("type", type); need = o.optInt("need", 1); } catch (Exception ignored) {}

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.parseColor("#0A0A0B"));
        root.setPadding(dp(28), dp(40), dp(28), dp(40));

        TextView ic = new TextView(this);
        ic.setText("✝"); ic.setTextSize(44); ic.setTextColor(Color.parseColor("#E9BD5E")); ic.setGravity(Gravity.CENTER);

        TextView t = new TextView(this);
        t.setText(name); t.setTextSize(26); t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(Color.WHITE); t.setGravity(Gravity.CENTER);

        TextView msg = new TextView(this);
        msg.setTextSize(16); msg.setTextColor(Color.parseColor("#C9C2AE"));
        msg.setGravity(Gravity.CENTER); msg.setLineSpacing(0, 1.25f);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mp.topMargin = dp(12); mp.bottomMargin = dp(20); msg.setLayoutParams(mp);

        if (type.equals("prio")) {
            // Example: need 3 gives "Read 3 chapters today"; need 1 uses the singular.
            msg.setText("Word before world. Read " + need + (need == 1 ? " chapter" : " chapters") + " today and this app opens.");
        } else if (type.equals("dawn")) {
            msg.setText("Before the phone, the Word. Open CMF WordConnect, read today’s devotion and pray for 5 minutes. Then everything opens. Phone calls and alarms still work.");
        } else if (type.equals("sched")) {
            msg.setText("This app is paused for the hours you chose. Take this time for the Word.");
        } else if (type.equals("limit")) {
            msg.setText("You reached today's limit for this app.");
        } else {
            msg.setText("This app is paused. You can take a short break if you really need it.");
        }

        root.addView(ic); root.addView(t); root.addView(msg);

        boolean dawn = type.equals("dawn");
        // For dawn the main button opens MainActivity at the "#/pray" route; otherwise it just
        // opens MainActivity.
        Button open = btn(dawn ? "Pray now" : "Open CMF WordConnect", true);
        open.setOnClickListener(v -> {
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (dawn) i.putExtra("href", "#/pray");
            startActivity(i); finish();
        });
        root.addView(open);

        // The break is never offered for "prio" or "dawn", and needs a package name to relaunch.
        if (!type.equals("prio") && !dawn && pkg != null) {
            Button br = btn("Take a 5 minute break", false);
            br.setOnClickListener(v -> {
                // Stores the moment the break ends, now plus 300000 ms (5 minutes), under a key
                // tied to the blocked package.
                CmfBlockService.sp(this).edit().putLong("brk_" + pkg, System.currentTimeMillis() + 300000L).apply();
                Intent l = getPackageManager().getLaunchIntentForPackage(pkg);
                finish();
                // Apps without a launch intent are not reopened; the screen just closes.
                if (l != null) startActivity(l);
            });
            root.addView(br);
        }

        Button home = btn("Close", false);
        home.setOnClickListener(v -> goHome());
        root.addView(home);

        if (dawn) {
            TextView ex = new TextView(this);
            ex.setText("I need my phone now (hold for 10 seconds)");
            ex.setTextSize(13); ex.setTextColor(Color.parseColor("#7A7255"));
            ex.setGravity(Gravity.CENTER);
            ex.setPadding(dp(8), dp(22), dp(8), dp(10));
            // Created on the UI thread in onCreate, so the delayed skip runs on the main looper.
            final Handler hd = new Handler();
            Runnable go = () -> {
                SharedPreferences sp = CmfBlockService.sp(this);
                // Marks today's day key as skipped for the dawn block, then closes.
                sp.edit().putString("dawn_off", CmfBlockService.dayKey()).apply();
                finish();
            };
            // holding for 10 seconds skips the dawn block for today
            ex.setOnTouchListener((v, e) -> {
                int a = e.getActionMasked();
                // Returning true claims the whole gesture, so the up or cancel event arrives and
                // removes the pending skip. Letting go before 10000 ms therefore does nothing.
                if (a == MotionEvent.ACTION_DOWN) hd.postDelayed(go, 10000);
                else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) hd.removeCallbacks(go);
                return true;
            });
            root.addView(ex);
        }

        setContentView(root);
    }

    /**
     * Sends the user to the launcher rather than back into the app this screen covers.
     */
    private void goHome() {
        Intent h = new Intent(Intent.ACTION_MAIN);
        h.addCategory(Intent.CATEGORY_HOME);
        h.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(h); finish();
    }

    /**
     * Back behaves like Close, so it cannot return to the covered app.
     */
    @Override public void onBackPressed() { goHome(); }
}
