/*
 * Checks Validators against accepted and rejected samples for each connection field, passing each
 * sample as the assertion message so that a failure names it.
 */
package util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValidatorsTest {

    @Test
    public void acceptWellFormedCredentials() {
        for (String ip : new String[]{"127.0.0.1", "192.168.0.10", "10.0.0.255"}) {
            assertTrue(ip, Validators.isValidIp(ip));
        }
        for (String port : new String[]{"1", "5060", "65535"}) {
            assertTrue(port, Validators.isValidPort(port));
        }
        for (String login : new String[]{"1", "12345"}) {
            assertTrue(login, Validators.isValidLogin(login));
        }
        for (String password : new String[]{"p", "0123456789abcdef"}) {
            assertTrue(password, Validators.isValidPassword(password));
        }
    }

    @Test
    public void rejectMalformedCredentials() {
        // Every field rejects null and empty input; the samples also reject ip values with three
        // or five parts, an octet of 256, a host name or a leading space, ports outside 1 to 65535
        // or with non-digits, a six-character login and a seventeen-character password.
        for (String ip : new String[]{null, "", "127.0.0", "127.0.0.256", "127.0.0.1.5", "gate.local", " 127.0.0.1"}) {
            assertFalse(ip, Validators.isValidIp(ip));
        }
        for (String port : new String[]{null, "", "0", "65536", "-1", "50a", "100000"}) {
            assertFalse(port, Validators.isValidPort(port));
        }
        for (String login : new String[]{null, "", "123456"}) {
            assertFalse(login, Validators.isValidLogin(login));
        }
        for (String password : new String[]{null, "", "0123456789abcdefg"}) {
            assertFalse(password, Validators.isValidPassword(password));
        }
    }
}
