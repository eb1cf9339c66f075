/*
 * Tests IdentityCardNumber.parse, which returns an object holding the normalized number, or null.
 * A lowercase x check character comes back uppercase. A wrong check character, an impossible or
 * future birth date, a wrong length or a null input each give null.
 */
package com.talrator.mysdk.core.antiaddiction.rid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IdentityCardNumberTest {
    @Test
    public void acceptsValidNumbersWithEitherCaseOfX() {
        assertEquals("11010519491231002X", IdentityCardNumber.parse("11010519491231002x").getNumber());
        assertEquals("110105200002291235", IdentityCardNumber.parse("110105200002291235").getNumber());
    }

    @Test
    public void rejectsAWrongCheckCharacter() {
        assertNull(IdentityCardNumber.parse("110105194912310021"));
    }

    @Test
    public void rejectsImpossibleOrFutureBirthDates() {
        assertNull(IdentityCardNumber.parse("110105200102291232")); // 29 Feb 2001
        assertNull(IdentityCardNumber.parse("110105299912121238")); // 2999
    }

    @Test
    public void rejectsOtherLengths() {
        assertNull(IdentityCardNumber.parse("11010519491231002"));
        assertNull(IdentityCardNumber.parse(null));
    }
}
