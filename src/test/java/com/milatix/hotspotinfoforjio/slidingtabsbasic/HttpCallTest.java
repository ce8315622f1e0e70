/*
 * Checks getValueByID and getXmlTagValue on WAN-style XML and on a users list.
 */
package com.milatix.hotspotinfoforjio.slidingtabsbasic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HttpCallTest {

    @Test
    public void getValueByIdTakesFirstOpeningToLastClosingTagOrEmpty() {
        String wan = "<wan><wan_ip>10.0.0.2<wan_ipv6>::1</wan_ipv6></wan_ip></wan>";
        // The nested tag is kept, because the span runs from the first opening tag to the last
        // closing tag.
        assertEquals("10.0.0.2<wan_ipv6>::1</wan_ipv6>", HttpCall.getValueByID(wan, "wan_ip"));

        String lan = "<user_cnt>2</user_cnt><user><ip>a</ip><name>x</name></user>\n<user><ip>b</ip><name>y</name></user>";
        // Splitting the users span at each closing user tag gives one piece per device, two here.
        String[] devices = HttpCall.getValueByID(lan, "<user>").split("\\<\\/user>");
        assertEquals(2, devices.length);
        assertEquals("b", HttpCall.getXmlTagValue(devices[1], "ip"));
        assertEquals("y", HttpCall.getXmlTagValue(devices[1], "name"));

        // A missing tag, empty text and null all give "".
        assertEquals("", HttpCall.getValueByID(wan, "t_rx"));
        assertEquals("", HttpCall.getValueByID("", "t_rx"));
        assertEquals("", HttpCall.getValueByID(null, "t_rx"));
    }
}
