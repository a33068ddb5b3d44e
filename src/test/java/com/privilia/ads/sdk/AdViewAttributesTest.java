/*
 * Checks that an AdView built from XML attributes takes its ad unit id and size, either from a
 * named size or from an explicit width and height. Setup starts the shared stub server and
 * initialises the SDK on Robolectric's Application before any view is made. Each test then
 * inflates a layout resource or builds attribute sets in code, and reads the view's getters.
 */
package com.privilia.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdViewAttributesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.shared();
        app = RuntimeEnvironment.getApplication();
        SDK.init(app);
    }

    @Test
    public void anAdViewInALayoutFileGetsItsUnitIdAndSize() {
        // The layout is looked up by name at run time. Its first child is expected to carry a
        // named size, and its second child explicit pixel dimensions.
        int layout = app.getResources().getIdentifier("ad_views", "layout", app.getPackageName());
        ViewGroup views = (ViewGroup) LayoutInflater.from(app).inflate(layout, null);
        AdView named = (AdView) views.getChildAt(0);
        assertEquals("unit-a", named.getAdUnitId());
        assertSame(AdSize.NATIVE_16TO9, named.getAdSize());
        AdView sized = (AdView) views.getChildAt(1);
        assertEquals("unit-b", sized.getAdUnitId());
        assertEquals(300, sized.getAdSize().getWidthInPixels());
        assertEquals(250, sized.getAdSize().getHeightInPixels());
    }

    @Test
    public void eachSizeNameGivesItsAdSize() {
        String[] names = {"banner_size", "native_size", "native_2to1_size", "native_3to2_size",
                "native_16to9_size", "native_4to3_size", "native_1to1_size", "native_11to4_size"};
        AdSize[] sizes = {AdSize.BANNER, AdSize.NATIVE, AdSize.NATIVE_2TO1, AdSize.NATIVE_3TO2,
                AdSize.NATIVE_16TO9, AdSize.NATIVE_4TO3, AdSize.NATIVE_1TO1, AdSize.NATIVE_11TO4};
        // The two arrays are read in step, so the name at index i must match the size at the same
        // index. The name is also the assertion message, which shows which pair failed.
        for (int i = 0; i < names.length; i++) {
            AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.ad_size, names[i]).build();
            assertSame(names[i], sizes[i], new AdView(app, attrs).getAdSize());
        }
        // A width with no height and no named size leaves the view without a size, so getAdSize
        // returns null.
        AttributeSet widthOnly = Robolectric.buildAttributeSet().addAttribute(R.attr.ad_width, "300").build();
        assertNull(new AdView(app, widthOnly).getAdSize());
    }
}
