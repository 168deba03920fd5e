package com.torlavex.festival.generalservices.drml;

import static org.junit.Assert.assertEquals;

import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Locale;

import org.junit.Test;

public class DrmlTransformationsTest {

    private static final DrmlToXhtmlContext MARKUP =
        new DrmlToXhtmlContext(DrmlToXhtmlContext.ElementControl.OUTPUT_ALL_ELEMENTS, "/dwa", "/att", AttachmentVariant.IMAGE, Locale.ENGLISH);

    @Test
    public void drmlBecomesXhtmlWithItsMarkupMapped() throws Exception {
        DrmlValue value = new DrmlValueImpl("<strong>Bold</strong> and <em>it</em><br/>x\ty  z");
        assertEquals("<div><b>Bold</b> and <i>it</i><br/>x&nbsp;&nbsp;&nbsp;&nbsp;y &nbsp;z</div>",
            DrmlTransformations.transformValueToXhtmlString(value, MARKUP));
    }

    @Test
    public void suppressedMarkupLeavesTheText() throws Exception {
        DrmlToXhtmlContext plain = new DrmlToXhtmlContext(DrmlToXhtmlContext.ElementControl.SUPPRESS_ALL_ELEMENTS, Locale.ENGLISH);
        assertEquals("<div>Bold and it</div>",
            DrmlTransformations.transformValueToXhtmlString(new DrmlValueImpl("<strong>Bold</strong> and <em>it</em>"), plain));
    }

    @Test
    public void attachmentBecomesAnImageOfTheAttachmentsServlet() throws Exception {
        Guid object = new Guid() {
            public String getObjectId() { return "OBJ"; }
            public long getVersion() { return 0; }
            public boolean isVersioned() { return false; }
            public boolean isEqualId(Guid guid) { return false; }
            public boolean isVersionOf(Guid guid) { return false; }
            public boolean isLaterThan(Guid guid) { return false; }
            public boolean isEarlierThan(Guid guid) { return false; }
            public boolean isModule() { return false; }
            public String toString() { return "OBJ1"; }
        };
        MARKUP.setCurrentObject(object);
        assertEquals("<div><img src=\"/dwa/att?variant=IMAGE&amp;obj=OBJ1&amp;ref=pic&amp;sv=7\"/></div>",
            DrmlTransformations.transformValueToXhtmlString(new DrmlValueImpl("<attachment ref=\"pic\" type=\"png\" sv=\"7\"/>"), MARKUP));
    }

    @Test
    public void drmlBecomesPlainTextWithLineBreaks() throws Exception {
        assertEquals("one\ntwo\nthree & more",
            DrmlTransformations.transformValueToPlainTextString(new DrmlValueImpl("<p>one</p>two<br/>three &amp; more")));
    }

    @Test
    public void plainTextRoundTripsThroughDrml() throws Exception {
        String text = "a < b && c > d\nnext line\u0001";
        DrmlValue value = DrmlTransformations.transformPlainTextToDrmlValue(text);
        assertEquals("a &lt; b &amp;&amp; c &gt; d\nnext line", value.toString());
        assertEquals("a < b && c > d\nnext line", DrmlTransformations.transformValueToPlainTextString(value));
    }
}
