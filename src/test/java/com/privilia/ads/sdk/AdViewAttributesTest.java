package com.privilia.ads.sdk;

import static org.junit.Assert.assertEquals;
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
}
