/*
 * Robolectric tests of FrameManager's tile placement, which format each returned
 * FrameLayout.LayoutParams as "left,top widthxheight" and compare it with an expected string.
 * manager() fixes padd 10, lWidth x lHeight 200x150 and sWidth x sHeight 240x180, so only the
 * background size varies.
 */
package com.ELVILIA.aigxPractice.rtcsdk;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameManagerTest {

    private static FrameManager manager(int backWidth, int backHeight) {
        FrameManager frames = new FrameManager();
        frames.padd = 10;
        frames.lWidth = 200;
        frames.lHeight = 150;
        frames.sWidth = 240;
        frames.sHeight = 180;
        frames.backWidth = backWidth;
        frames.backHeight = backHeight;
        return frames;
    }

    private static String box(FrameLayout.LayoutParams p) {
        return p.leftMargin + "," + p.topMargin + " " + p.width + "x" + p.height;
    }

    @Test
    public void stageLayoutCentresTheFirstTileAndGridsTheRest() {
        FrameManager frames = manager(1000, 800);
        MoreLiveVideoChatViewActivity.screenLayout stage = MoreLiveVideoChatViewActivity.screenLayout.showphonestage;
        // The top of 310 is (800 − 180) / 2, which centres the 180-high tile; for index 3, 260 is
        // 10 + 240 + 10 and 170 is 10 + 150 + 10.
        assertEquals("10,310 240x180", box(frames.GetSizeWithType(stage, 0)));
        assertEquals("260,170 200x150", box(frames.GetSizeWithType(stage, 3)));
        assertEquals("220,170 200x150", box(frames.GetSizeWithType(MoreLiveVideoChatViewActivity.screenLayout.showgrid, 5)));
    }

    @Test
    public void autoLayoutHasASpecialAndATwoColumnForm() {
        FrameManager frames = manager(1000, 800);
        assertEquals("10,310 240x180", box(frames.GetAutoSizeWithType(1, 0)));
        assertEquals("220,10 200x150", box(frames.GetAutoSizeWithType(1, 3)));
        assertEquals("220,170 200x150", box(frames.GetAutoSizeWithType(0, 3)));
    }

    @Test
    public void monitorStackIsCentredVertically() {
        // Here 380 is 400 minus two paddings and 285 is 380 × 0.75. Two tiles and a gap take 580,
        // so the stack starts at (800 − 580) / 2 = 110 and the second tile sits at 110 + 285 + 10
        // = 405. Three tiles overflow 600, and the expected 600 equals 10 + 2 × (285 + 10).
        assertEquals("10,405 380x285", box(manager(400, 800).GetMonitorWithType(0, 1, 2)));
        assertEquals("10,600 380x285", box(manager(400, 600).GetMonitorWithType(0, 2, 3)));
    }

    @Test
    public void phoneRowIsCentredHorizontally() {
        FrameManager frames = manager(1000, 800);
        frames.sWidth = 200;
        assertEquals("390,10 200x180", box(frames.GetPhoneSizeWithType(0, 1, 3)));
        assertEquals("220,10 200x180", box(frames.GetPhoneSizeWithType(0, 1, 5)));
    }
}
