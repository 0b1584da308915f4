/*
 * Plain JUnit tests, with no Android runtime, of the two helpers the jobs rest on:
 * GopayPaymentParser, which turns notification text into a rupiah amount or -1, and
 * IndonesianNumberFormatter, which spells a number in Indonesian words.
 */
package com.dorvitia.qrisvoice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules the jobs rest on: reading a payment and saying its amount. */
public class RulesTest {

    @Test
    public void extractsAmount() {
        // Upper-case "RP", a no-break space, dot separators and a ",00" tail still give 1250000;
        // text with no amount gives -1, and so does a zero amount.
        assertEquals(1250000, GopayPaymentParser.extractAmount("Dana masuk RP\u00A01.250.000,00"));
        assertEquals(-1, GopayPaymentParser.extractAmount("Pembayaran diterima"));
        assertEquals(-1, GopayPaymentParser.extractAmount("Rp 0"));
    }

    @Test
    public void exclusionsComeBeforeReceiptWords() {
        // "Tagihan" in the text overrides a receipt title; a missing receipt word or a missing
        // amount also gives -1.
        assertEquals(5000, GopayPaymentParser.paymentAmount("Pembayaran diterima", "Rp5.000"));
        assertEquals(-1, GopayPaymentParser.paymentAmount("Pembayaran diterima", "Tagihan Rp5.000"));
        assertEquals(-1, GopayPaymentParser.paymentAmount("Info", "Rp5.000"));
        assertEquals(-1, GopayPaymentParser.paymentAmount("Pembayaran diterima", "dari Budi"));
    }

    @Test
    public void trustedPackageSkipsOnlyReceiptWords() {
        // Passing true removes only the need for receipt words; "cashback" still excludes.
        assertEquals(5000, GopayPaymentParser.paymentAmount("Info", "Rp5.000", true));
        assertEquals(-1, GopayPaymentParser.paymentAmount("Info", "Rp5.000 cashback", true));
    }

    @Test
    public void saysNumbersInIndonesian() {
        // Covers zero, the "se" forms seribu, seratus and sebelas, the teen form dua belas, and
        // zero groups skipped up to triliun.
        assertEquals("nol", IndonesianNumberFormatter.toWords(0));
        assertEquals("seribu sebelas", IndonesianNumberFormatter.toWords(1011));
        assertEquals("dua belas ribu seratus sepuluh", IndonesianNumberFormatter.toWords(12110));
        assertEquals("dua puluh ribu empat puluh lima", IndonesianNumberFormatter.toWords(20045));
        assertEquals("tiga triliun dua miliar satu juta", IndonesianNumberFormatter.toWords(3_002_001_000_000L));
    }
}
