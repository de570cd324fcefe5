/*
 * Robolectric tests of the SCAP singleton over one imported RSA-2048 certificate. Before each test
 * the static instance field is cleared by reflection so that getInstance builds a new object. A
 * request is then generated, issued by the test CertificateAuthority and imported. The tests check
 * three things: a second instance over the same context lists the same certificate, serial lookup
 * ignores case and gives null for null or unknown input, and certificate fields survive both
 * re-parsing and a Parcel round trip.
 */
package cfca.mobile.scap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Parcel;

import cfca.mobile.constant.CFCAPublicConstant;
import cfca.mobile.exception.CodeException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import stubs.CertificateAuthority;

@RunWith(RobolectricTestRunner.class)
public class SCAPTest {

    private Context context;
    private SCAP scap;
    private CFCACertificate cert;

    @Before
    public void importOne() throws Exception {
        // Clearing the static instance field makes getInstance construct a new object instead of
        // reusing one left by an earlier test.
        ReflectionHelpers.setStaticField(SCAP.class, "instance", null);
        context = RuntimeEnvironment.getApplication();
        scap = SCAP.getInstance(context);
        String p10 = scap.generateCertReq(CFCAPublicConstant.CERT_TYPE.CERT_RSA2048, "123456");
        scap.importCertificate(new CertificateAuthority().issue(p10));
        // Index 0 is the certificate just imported; the test below confirms the list holds exactly
        // one.
        cert = scap.getCertificates().get(0);
    }

    @Test
    public void aNewScapOnTheSameFilesSeesTheCertificate() throws Exception {
        ReflectionHelpers.setStaticField(SCAP.class, "instance", null);
        SCAP again = SCAP.getInstance(context);
        // assertNotSame proves the reset took effect, so the matching DER below comes from a
        // separate instance and not from the same object's state.
        assertNotSame(scap, again);
        List<CFCACertificate> list = again.getCertificates();
        assertEquals(1, list.size());
        assertArrayEquals(cert.getDercode(), list.get(0).getDercode());
    }

    @Test
    public void serialNumberIsFoundWhateverItsCase() {
        assertEquals(cert.getSerialNumber(), scap.getCertificateWithSn(cert.getSerialNumber().toUpperCase()).getSerialNumber());
        assertNull(scap.getCertificateWithSn(null));
        assertNull(scap.getCertificateWithSn("0"));
    }

    @Test
    public void certificateValueAndItsParcel() throws CodeException {
        // The two DN forms differ only in separators: getSubjectDN keeps a space after each comma,
        // and getSubjectDNForRA drops it.
        assertEquals("CN=CFCA@Mobile@Android@1.0, OU=Customers, O=CFCA, C=CN", cert.getSubjectDN());
        assertEquals("CN=CFCA@Mobile@Android@1.0,OU=Customers,O=CFCA,C=CN", cert.getSubjectDNForRA());
        assertEquals(CFCAPublicConstant.CERT_TYPE.CERT_RSA2048, cert.getCertType());
        assertEquals(CFCAPublicConstant.KEY_USAGE.USAGE_SIGN_AND_ENCRYPT, cert.getKeyUsage());
        // notBefore must be a whole number of seconds, so its millisecond remainder is 0.
        assertEquals(0, cert.getNotBefore().getTime() % 1000);
        CFCACertificate parsed = scap.parseCertificateBase64(cert.getCertEncode());
        assertEquals(cert.getSerialNumber(), parsed.getSerialNumber());

        Parcel parcel = Parcel.obtain();
        cert.writeToParcel(parcel, 0);
        // Rewinding to position 0 is required before reading; otherwise createFromParcel would
        // start after the data just written.
        parcel.setDataPosition(0);
        CFCACertificate copy = CFCACertificateImpl.CREATOR.createFromParcel(parcel);
        assertEquals(cert.getSerialNumber(), copy.getSerialNumber());
        assertEquals(cert.getIssuerDN(), copy.getIssuerDN());
        assertEquals(cert.getNotAfter(), copy.getNotAfter());
        assertEquals(cert.getSubjectCN(), copy.getSubjectCN());
        assertEquals(cert.getCertType(), copy.getCertType());
        assertEquals(cert.getKeyUsage(), copy.getKeyUsage());
        assertArrayEquals(cert.getDercode(), copy.getDercode());
        assertArrayEquals(cert.getPublicKey(), copy.getPublicKey());
    }
}
