package com.lorletor.cashbox;

import com.lorletor.cashbox.ui.administration.KeyManagementActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 4 of the fiscal module: loading the master key from the drawer's administration item.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyManagementTest {

    @Rule
    public AppRule rule = new AppRule();

    @Test
    public void twoKeyPartsAreStoredOnlyWithTheirCheckValue() throws Exception {
        rule.terminal();
        rule.openMenu(rule.enter(), R.id.nav_administration);
        KeyManagementActivity keys = rule.next(KeyManagementActivity.class);
        AuthController auth = rule.app.getAuthController();
        // the parts combine to the key 0123456789ABCDEFFEDCBA9876543210, whose check value is 08D7B4
        rule.type(keys, R.id.component1, "1032547698badcfeefcdab8967452301");
        rule.type(keys, R.id.component2, "11111111111111111111111111111111");
        // a first part longer than the second is refused, and nothing is stored
        rule.type(keys, R.id.component1, "1032547698badcfeefcdab89674523010123456789abcdef");
        rule.type(keys, R.id.kcv, "08D7B4");
        rule.click(keys, "Сохранить");
        assertNull(auth.getMS());
        // parts of 20 bytes make no key that the cipher takes, so no check value matches
        rule.type(keys, R.id.component1, "1032547698badcfeefcdab896745230101234567");
        rule.type(keys, R.id.component2, "1111111111111111111111111111111111111111");
        rule.click(keys, "Сохранить");
        rule.click(rule.dialog("Не удалось создать ключ: контрольное значение не совпадает"), "Закрыть");
        assertNull(auth.getMS());
        rule.type(keys, R.id.component1, "1032547698badcfeefcdab8967452301");
        rule.type(keys, R.id.component2, "11111111111111111111111111111111");

        rule.type(keys, R.id.kcv, "08D7B5");
        rule.click(keys, "Сохранить");
        rule.click(rule.dialog("Не удалось создать ключ: контрольное значение не совпадает"), "Закрыть");
        assertNull(auth.getMS());

        rule.type(keys, R.id.kcv, "08d7b4");
        rule.click(keys, "Сохранить");
        rule.click(rule.dialog("Мастер-ключ загружен"), "Закрыть");
        assertEquals("0123456789ABCDEFFEDCBA9876543210", auth.getMS());
        assertEquals("08D7B4", auth.getKCV());
        assertTrue(keys.isFinishing());
    }
}
