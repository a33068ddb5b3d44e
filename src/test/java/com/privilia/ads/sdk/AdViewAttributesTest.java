package com.privilia.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.util.AttributeSet;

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
    public void packagedAttributesMatchRIds() {
        AttributeSet named = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ad_unitId, "unit-a")
                .addAttribute(R.attr.ad_size, "native_16to9_size")
                .build();
        AdView view = new AdView(app, named);
        assertEquals("unit-a", view.getAdUnitId());
        assertSame(AdSize.NATIVE_16TO9, view.getAdSize());

        AttributeSet sized = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ad_width, "300")
                .addAttribute(R.attr.ad_height, "250")
                .addAttribute(R.attr.ad_size, "banner_size")
                .build();
        AdSize size = new AdView(app, sized).getAdSize();
        assertEquals(300f / 250f, size.getAspectRatio(), 0.0001f);
        assertEquals(new AdSize(300, 250).getWidthInPixels(), size.getWidthInPixels());
        assertEquals(new AdSize(300, 250).getHeightInPixels(), size.getHeightInPixels());
    }

    @Test
    public void eachSizeNameGivesItsAdSize() {
        String[] names = {"banner_size", "native_size", "native_2to1_size", "native_3to2_size",
                "native_16to9_size", "native_4to3_size", "native_1to1_size", "native_11to4_size"};
        AdSize[] sizes = {AdSize.BANNER, AdSize.NATIVE, AdSize.NATIVE_2TO1, AdSize.NATIVE_3TO2,
                AdSize.NATIVE_16TO9, AdSize.NATIVE_4TO3, AdSize.NATIVE_1TO1, AdSize.NATIVE_11TO4};
        for (int i = 0; i < names.length; i++) {
            AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.ad_size, names[i]).build();
            assertSame(names[i], sizes[i], new AdView(app, attrs).getAdSize());
        }
        AttributeSet widthOnly = Robolectric.buildAttributeSet().addAttribute(R.attr.ad_width, "300").build();
        assertNull(new AdView(app, widthOnly).getAdSize());
    }
}
