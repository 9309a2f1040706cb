/*
 * Stand-in of the foundation module's OFD converter, handing on to ofdrw's converter.
 */
package kd.tmc.fbp.common.ofd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.ofdrw.converter.ConvertHelper;

public class OfdConvertUtil {

    /** The PDF of the OFD document. */
    public static byte[] convertToPdfNew(byte[] ofd) {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        ConvertHelper.toPdf(new ByteArrayInputStream(ofd), pdf);
        return pdf.toByteArray();
    }
}
