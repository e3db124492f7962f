package ru.meldaria.android.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The promo code's two halves, as PromoCodeActivity combines and decodes them.
@RunWith(RobolectricTestRunner.class)
public class ShortCodecTest {

    @Test
    public void codesRoundTripAndCombineByPosition() {
        assertEquals(123456, ShortCodec.decode(ShortCodec.encode(123456)));
        assertEquals(ShortCodec.encode(5), ShortCodec.encode(-5));
        assertEquals(7, ShortCodec.decode(ShortCodec.encode(7 + 36 * 36 * 36 * 36 * 36)));
        assertEquals(ShortCodec.encode(3 + 2 * 36), ShortCodec.combine(ShortCodec.encode(1 + 36), ShortCodec.encode(2 + 36)));
        assertNotEquals(ShortCodec.encode(35 + 1), ShortCodec.combine(ShortCodec.encode(35), ShortCodec.encode(1)));
    }

    @Test(expected = IllegalStateException.class)
    public void unknownSymbolIsRejected() {
        ShortCodec.decode("AB?DE");
    }
}
