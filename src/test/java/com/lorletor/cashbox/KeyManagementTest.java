package com.lorletor.cashbox;

import android.widget.EditText;

import com.lorletor.cashbox.ui.administration.KeyManagementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lorletor.cashbox.FiscalSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KeyManagementTest {

    @Test
    public void twoKeyPartsAreStoredOnlyWithTheirCheckValue() throws Exception {
        AuthController auth = loggedInOnTerminal().getAuthController();
        KeyManagementActivity keys = openFromDrawer(openMain(), "Administration", KeyManagementActivity.class);
        // the parts combine to the key 0123456789ABCDEFFEDCBA9876543210, whose check value is 08D7B4
        ((EditText) keys.findViewById(R.id.component1)).setText("1032547698badcfeefcdab8967452301");
        ((EditText) keys.findViewById(R.id.component2)).setText("11111111111111111111111111111111");

        ((EditText) keys.findViewById(R.id.kcv)).setText("08D7B5");
        click(keys.findViewById(android.R.id.content), "Save");
        click(dialog("The key cannot be generated: the check value does not match"), "Close");
        assertNull(auth.getMS());

        ((EditText) keys.findViewById(R.id.kcv)).setText("08d7b4");
        click(keys.findViewById(android.R.id.content), "Save");
        click(dialog("The master key was loaded"), "Close");
        assertEquals("0123456789ABCDEFFEDCBA9876543210", auth.getMS());
        assertEquals("08D7B4", auth.getKCV());
        assertTrue(keys.isFinishing());
    }
}
