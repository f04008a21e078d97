/*
 * Robolectric tests of the app's screens other than playback. Each test either starts the main
 * screen through AppHost or builds the about activity directly, then reads views, menus and
 * started intents. The main screen is checked for its title, controls, three track rows and an
 * empty ad layout, and the about screen for its texts and for closing on Up. One test measures
 * AspectRatioImageView against a drawable and an ancestor, and one adds the preferences fragment
 * to an app activity.
 */
package com.TelneTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    @Test
    public void startShowsTitleControlsAndTracksWithoutAds() {
        // AppHost starts the launcher activity and runs what it starts, so the rows are filled
        // before they are counted.
        Audio195666 activity = new AppHost().start();
        assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.music_controls).getVisibility());
        assertNotNull(activity.findViewById(R.id.seekbar));
        // Three rows are expected, and the third is titled Live Radio.
        assertEquals(3, activity.mRecycler.getChildCount());
        assertEquals("Live Radio", ((TextView) activity.mRecycler.getChildAt(2).findViewById(R.id.row_title)).getText().toString());
        // The ad layout must hold no child views after start.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void aboutOpensFromTheMenuAndUpClosesIt() {
        Audio195666 activity = new AppHost().start();
        // The options menu is inflated into a fresh MenuBuilder so the about item can be found by
        // id and passed to onOptionsItemSelected as a tap would.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.about));
        // Robolectric records the started activity instead of launching it, so the intent is taken
        // from the shadow's queue and the activity is built from it below.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());

        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
        assertEquals("About TelneTia", about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Sample Studio", text(about, R.id.app_developer));
        assertEquals("Build 5.0.8/428", text(about, R.id.build_version));
        assertEquals("Copyright © 2017", text(about, R.id.copyright));
        // A RoboMenuItem with android.R.id.home acts as the Up button, on which the about screen
        // must finish.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    /**
     * Reads a TextView's text by id; a missing view or one of another type fails the test with an
     * exception.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aspectRatioImageViewFitsTheDrawableAndItsAncestor() {
        // The about activity is used here only as a themed context for the views under test.
        AndromoAboutActivity context = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(50);

        // With both aspect flags and no ancestor, the 100x50 drawable is fitted into 200x300:
        // width 200 gives a height of 200 * 50 / 100 = 100, which fits within 300.
        AspectRatioImageView free = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectFlags, "width|height").build());
        free.setImageDrawable(image);
        free.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(200, free.getMeasuredWidth());
        assertEquals(100, free.getMeasuredHeight());

        // The parent gets the id that aspectRelativeTo names and a 100x100 size, so the capped
        // view finds it as its ancestor.
        FrameLayout parent = new FrameLayout(context);
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
        AspectRatioImageView capped = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectFlags, "width|height")
            .addAttribute(R.attr.aspectRelativeTo, "@id/recycler")
            .addAttribute(R.attr.aspectWidthRatio, "0.5").build());
        parent.addView(capped);
        capped.setImageDrawable(image);
        capped.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // The width ratio 0.5 of the 100-wide ancestor caps the width at 50, and the 2:1 drawable
        // then gives a height of 25, although 200x300 was offered.
        assertEquals(50, capped.getMeasuredWidth());
        assertEquals(25, capped.getMeasuredHeight());
    }

    @Test
    public void preferencesFragmentShowsInAnAppActivity() {
        AndromoAboutActivity activity = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow adds the fragment at once, so its list view exists for the checks without
        // idling the looper.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertNotNull(fragment.getListView());
        assertTrue(fragment.isVisible());
    }
}
