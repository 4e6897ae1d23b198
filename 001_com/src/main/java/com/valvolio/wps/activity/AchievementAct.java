/*
 * Shows the user's total transferred data, read as a byte count from PrefsStore, as a grid of six
 * medal icons and a ranking sentence. pickIcons compares the count with byteThresholds, turning
 * icons gold one level at a time and setting medalRes to the highest gold icon earned;
 * setupIconGrid stores that set in currentIcons and binds it to the grid. showAchievement then
 * uses medalRes and the PrefsStore.thresholds list to choose the badge and the percent text.
 * onCreate wires listeners and animations, picks the action button by whether the count is zero,
 * and creates the Handler last.
 */
package com.valvolio.wps.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.analytics.agent.StatsAgent;
import com.valvolio.dialog.DialogHelper;
import com.valvolio.util.CommonUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.settings.PrefsStore;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

public class AchievementAct extends Activity {
    /**
     * Set to the latest created activity in onCreate and returned by getInstance; null before the
     * first onCreate.
     */
    private static AchievementAct instance;
    /**
     * The three icon arrays and labelResIds are index-aligned: social big, social small, middle
     * big, middle small, small big, small small. setupIconGrid pairs icon i of the chosen set with
     * label i.
     */
    public static final Integer[] highIcons = new Integer[] {
            R.drawable.social_gold_icon_big, R.drawable.social_gold_icon_small, R.drawable.middle_gold_icon_big,
            R.drawable.middle_gold_icon_small, R.drawable.small_gold_icon_big, R.drawable.small_gold_icon_small
    };
    public static final Integer[] lowIcons = new Integer[] {
            R.drawable.social_silver_icon_big, R.drawable.social_silver_icon_small, R.drawable.middle_silver_icon_big,
            R.drawable.middle_silver_icon_small, R.drawable.small_silver_icon_big,
            R.drawable.small_silver_icon_small
    };
    public static final Integer[] labelResIds = new Integer[] {
            R.string.ach_icon_label_big_social, R.string.ach_icon_label_small_social, R.string.ach_icon_label_big_mid,
            R.string.ach_icon_label_small_mid, R.string.ach_icon_label_big_personal, R.string.ach_icon_label_small_personal
    };
    /**
     * Ascending byte limits, each ten times the one before; pickIcons counts how many of them the
     * total reaches.
     */
    public static final long[] byteThresholds = new long[] {
            0x100000L, // 1MB
            0xa00000L, // 10MB
            0x6400000L, // 100MB
            0x40000000L, // 1GB
            0x280000000L, // 10GB
            0x1900000000L // 100GB
    };
    RelativeLayout leftLayout;
    RelativeLayout rightLayout;
    LinearLayout contentLayout;
    Animation enterAnim;
    Animation exitAnim;
    /**
     * Icon set chosen by the latest setupIconGrid call; null until the first one.
     */
    public static Integer[] currentIcons = null;
    /**
     * Twenty labels from 99% down to 5%; showAchievement picks one by the index of the first
     * PrefsStore threshold reached, or the last one when none is.
     */
    public static final String[] percentLabels = new String[] {
            "99%", "95%", "90%", "85%", "80%", "75%", "70%", "65%", "60%", "55%", "50%", "45%", "40%", "35%", "30%",
            "25%", "20%", "15%", "10%", "5%"
    };
    private Button actionButton;

    private RelativeLayout medalLayout;
    private ImageView medalImage;
    private Handler handler;

    /**
     * Written by pickIcons for totals from 1MB up to below 100GB and read afterwards by
     * showAchievement; -1 means no badge image is set.
     */
    private int medalRes = -1;

    public static AchievementAct getInstance() {
        return instance;
    }

    /**
     * Needs the medal views found in onCreate. The grid is built first because building it updates
     * medalRes, which the badge check further down reads.
     */
    final void showAchievement(long fileSize, PrefsStore settings) {
        LinearLayout overview = (LinearLayout) findViewById(R.id.ach_log_all);
        AchievementRenderer.render(overview, fileSize, this);
        setupIconGrid(fileSize);
        int i;
        int index = -1;
        // Arrays.toString renders the thresholds as "[a, b, ...]", which the JSONArray constructor
        // reads back as a list of numbers.
        String defeatedStr = java.util.Arrays.toString(PrefsStore.thresholds);
        TextView defeatText = (TextView) findViewById(R.id.ach_text);
        try {
            JSONArray nums;
            if (defeatedStr.length() == 0) {
                nums = new JSONArray();
            }
            else {
                nums = new JSONArray(defeatedStr);
            }
            int len = nums.length();
            // Takes the first threshold the total reaches. With thresholds such as [500, 100, 10]
            // and a total of 150, entry 0 fails and entry 1 matches, giving index 1 and the label
            // "95%".
            for (i = 0; i < len; i++) {
                long num = Long.parseLong(nums.get(i).toString());
                if (fileSize >= num) {
                    index = i;
                    break;
                }
            }
            // Zero bytes with no matching threshold hides the badge and shows the au_defeat_null
            // text instead of a percentage; a non-zero total with no match falls through to the
            // last label, "5%".
            if (index == -1 && fileSize == 0L) {
                medalLayout.setVisibility(View.GONE);
                defeatText.setText(getString(R.string.au_defeat_null));
                return;
            }
            // The badge is only made visible here; with medalRes at -1 the layout keeps its
            // current visibility.
            if (medalRes != -1) {
                medalLayout.setVisibility(View.VISIBLE);
                medalImage.setImageResource(medalRes);
            }
            // An index of twenty or more is past the end of percentLabels; it throws and lands in
            // the catch below, leaving the text unchanged.
            String percent = index == -1 ? percentLabels[percentLabels.length - 1] : percentLabels[index];
            if (CommonUtils.isChinese()) {
                String fmt = "我传输文件总量击败了全国 " + percent + " 的人，赶快安装极助手挑战我吧！";
                SpannableString style = new SpannableString(fmt);
                // f0..f1 covers exactly the percent text, since its '%' is the only one in the
                // sentence; "95%" gives a three-character span drawn at 60 px in bold italic.
                int f0 = fmt.indexOf(percent);
                int f1 = fmt.indexOf("%") + 1;

                // e0..e1 marks the fixed keyword in the sentence, which gets the same bold italic
                // style as the percent.
                int e0 = fmt.indexOf("极助手");
                int e1 = e0 + "极助手".length();

                style.setSpan(new AbsoluteSizeSpan(60), f0, f1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                style.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), f0, f1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                style.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), e0, e1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                defeatText.setText(style);
            }
            else {
                final String origin = "Your amount of data transferred has defeated " + percent + " global users"
                        + " and you are awarded as  !";
                SpannableString style = new SpannableString(origin);
                int f0 = origin.indexOf(percent);
                int f1 = origin.indexOf("%") + 1;

                String e0_origin = "";
                int e0 = origin.indexOf(e0_origin);
                int e1 = e0 + e0_origin.length();

                style.setSpan(new AbsoluteSizeSpan(60), f0, f1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                style.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), f0, f1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // keywords and title style is the same
                style.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), e0, e1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                defeatText.setText(style);
            }

        } catch (Exception e) {
            // Any parse or index failure only prints the stack trace; the defeat text keeps what
            // it showed before.
            e.printStackTrace();
        }
    }

    /**
     * Maps the total to six icon ids. Below 1MB every icon is silver and at 100GB or more every
     * icon is gold; these two branches leave medalRes unchanged. In between, each reached level
     * turns one more icon gold in label order, and medalRes becomes the newest gold icon.
     */
    private Integer[] pickIcons(long fileSize) {
        Integer[] picks = new Integer[6];
        if (fileSize < byteThresholds[0]) {
            picks = lowIcons;
        }
        else if (fileSize >= byteThresholds[byteThresholds.length - 1]) {
            picks = highIcons;
        }
        else {
            medalRes = -1;
            // for all other status, gold icons picking is done
            // case-by-case.
            int lev = -1;
            // Stops at the first threshold not reached, so lev ends as the index of the highest
            // one reached. Example: 50MB reaches 1MB and 10MB but not 100MB, giving lev 1, so both
            // social icons turn gold and medalRes becomes social_gold_icon_small.
            for (int i = 0; i < byteThresholds.length; i++) {
                if (fileSize >= byteThresholds[i]) {
                    lev++;
                }
                else {
                    break;
                }
            }
            switch (lev) {
                case -1:
                    picks = lowIcons;
                    break;
                case 0:
                    picks = new Integer[] {
                            R.drawable.social_gold_icon_big, R.drawable.social_silver_icon_small,
                            R.drawable.middle_silver_icon_big, R.drawable.middle_silver_icon_small,
                            R.drawable.small_silver_icon_big, R.drawable.small_silver_icon_small
                    };
                    medalRes = R.drawable.social_gold_icon_big;
                    break;
                case 1:
                    picks = new Integer[] {
                            R.drawable.social_gold_icon_big, R.drawable.social_gold_icon_small,
                            R.drawable.middle_silver_icon_big, R.drawable.middle_silver_icon_small,
                            R.drawable.small_silver_icon_big, R.drawable.small_silver_icon_small
                    };
                    medalRes = R.drawable.social_gold_icon_small;
                    break;
                case 2:
                    picks = new Integer[] {
                            R.drawable.social_gold_icon_big, R.drawable.social_gold_icon_small,
                            R.drawable.middle_gold_icon_big, R.drawable.middle_silver_icon_small,
                            R.drawable.small_silver_icon_big, R.drawable.small_silver_icon_small
                    };
                    medalRes = R.drawable.middle_gold_icon_big;
                    break;
                case 3:
                    picks = new Integer[] {
                            R.drawable.social_gold_icon_big, R.drawable.social_gold_icon_small,
                            R.drawable.middle_gold_icon_big, R.drawable.middle_gold_icon_small,
                            R.drawable.small_silver_icon_big, R.drawable.small_silver_icon_small
                    };
                    medalRes = R.drawable.middle_gold_icon_small;
                    break;
                case 4:
                    picks = new Integer[] {
                            R.drawable.social_gold_icon_big, R.drawable.social_gold_icon_small,
                            R.drawable.middle_gold_icon_big, R.drawable.middle_gold_icon_small,
                            R.drawable.small_gold_icon_big, R.drawable.small_silver_icon_small
                    };
                    medalRes = R.drawable.small_gold_icon_big;
                    break;
                case 5:
                    picks = new Integer[] {
                            R.drawable.social_gold_icon_big, R.drawable.social_gold_icon_small,
                            R.drawable.middle_gold_icon_big, R.drawable.middle_gold_icon_small,
                            R.drawable.small_gold_icon_big, R.drawable.small_gold_icon_small
                    };
                    medalRes = R.drawable.small_gold_icon_small;
                    break;
                default:
                    break;
            }
        }
        return picks;
    }

    /**
     * The loop runs over labelResIds, so the chosen icon set needs at least six entries.
     * SimpleAdapter binds each Integer under "ItemImage" to item_image as a drawable resource id
     * and each label string to item_text.
     */
    private void setupIconGrid(long fileSize) {
        currentIcons = pickIcons(fileSize);
        GridView gridview = (GridView) findViewById(R.id.ach_icon_grid);
        ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        int count = labelResIds.length;
        for (int i = 0; i < count; i++) {
            Map<String, Object> item = new ArrayMap<String, Object>();
            item.put("ItemImage", currentIcons[i]);
            item.put("ItemText", getString(labelResIds[i]));
            items.add(item);
        }
        String[] from = new String[] {"ItemImage", "ItemText"};
        int[] to = new int[] {R.id.item_image, R.id.item_text};
        SimpleAdapter saItems = new SimpleAdapter(this, items, R.layout.medal_icon_wrapper, from, to);
        gridview.setAdapter(saItems);
        gridview.setOnItemClickListener(new GridItemClickListener(this));
    }

    /**
     * Builds a medal detail dialog from three resource ids: a drawable, a title string and a
     * description string. The close listener is handed the dialog instance.
     */
    public void showMedalDialog(int medalRes, int titleRes, int contentRes) {
        View medalView = LayoutInflater.from(this).inflate(R.layout.medal_content, null);
        AlertDialog dialog = DialogHelper.createBuilder(this).create();
        dialog.setView(medalView);
        dialog.show();

        ImageView medalImage = (ImageView) medalView.findViewById(R.id.medal_image);
        TextView titleText = (TextView) medalView.findViewById(R.id.desc_title);
        TextView contentText = (TextView) medalView.findViewById(R.id.desc_content);
        ImageView closeBtn = (ImageView) medalView.findViewById(R.id.medal_close_img);
        medalImage.setImageResource(medalRes);
        titleText.setText(titleRes);
        contentText.setText(contentRes);
        closeBtn.setOnClickListener(new MedalDialogCloseListener(this, dialog));
    }

    /**
     * Returns null until onCreate reaches its last step, where the Handler is created.
     */
    public Handler getHandler() {
        return handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.achievement_wrapper);
        instance = this;
        medalLayout = (RelativeLayout) findViewById(R.id.ach_medal_layout);
        medalImage = (ImageView) findViewById(R.id.ach_medal_icon);
        contentLayout = (LinearLayout) findViewById(R.id.ach_content_layout);
        RelativeLayout topBar = (RelativeLayout) findViewById(R.id.ach_top_bar);
        topBar.setOnClickListener(new LayoutClickListener(this, topBar));
        leftLayout = (RelativeLayout) findViewById(R.id.ach_left_layout);
        rightLayout = (RelativeLayout) findViewById(R.id.ach_right_layout);
        ImageView closeImage = (ImageView) findViewById(R.id.imgBack);
        closeImage.setOnClickListener(new CloseClickListener(this));
        enterAnim = AnimationUtils.loadAnimation(this, R.anim.info_translate_enter);
        enterAnim.setAnimationListener(new EnterAnimationListener(this));
        exitAnim = AnimationUtils.loadAnimation(this, R.anim.translate_exit);
        exitAnim.setAnimationListener(new ExitAnimationListener(this));
        contentLayout.setOnClickListener(new ContentClickListener(this));
        // Falls back to a fresh PrefsStore when the app-wide one is not available yet.
        PrefsStore settings = MydroidApp.getSettings();
        if (settings == null) {
            settings = new PrefsStore(this);
        }
        // Zero here selects both the button setup below and the empty-state branch of
        // showAchievement.
        long fileSize = settings.getAllTranslateData();
        actionButton = (Button) findViewById(R.id.ach_action_button);
        // With no data yet the badge is hidden and the button gets ach_01_text with
        // ShareClickListener; otherwise ach_02_text with ShowDetailClickListener.
        if (fileSize == 0) {
            medalLayout.setVisibility(View.GONE);
            actionButton.setText(R.string.ach_01_text);
            actionButton.setOnClickListener(new ShareClickListener(this));
        }
        else {
            actionButton.setText(R.string.ach_02_text);
            actionButton.setOnClickListener(new ShowDetailClickListener(this));
        }
        ImageView shareImage = (ImageView) findViewById(R.id.report_share_img);
        shareImage.setVisibility(View.GONE);
        showAchievement(fileSize, settings);
        // Created after showAchievement, so getHandler returns null to anything called during the
        // earlier setup.
        handler = new AchievementHandler(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatsAgent.onResume(this);
    }
}
