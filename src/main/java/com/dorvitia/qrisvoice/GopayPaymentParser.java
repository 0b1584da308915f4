package com.dorvitia.qrisvoice;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pengurai notifikasi pembayaran:
 *  - pola "rp" diikuti angka (dukung spasi/NBSP antara rp dan angka, serta huruf besar),
 *  - notifikasi yang berisi "promo", "tagihan", dll. ditolak,
 *  - putuskan berdasarkan GABUNGAN judul dan isi, agar isyarat bayar di judul
 *    dan jumlahnya di isi tetap terbaca bersama.
 */
public final class GopayPaymentParser {
    private GopayPaymentParser() {}

    /**
     * Matches a digit followed by digits and dots, so "Rp 12.345" gives "12.345". A comma ends the
     * match, so "Rp1.500,00" gives "1.500".
     */
    private static final Pattern RP =
            Pattern.compile("rp\\s*([0-9][0-9.]*)", Pattern.CASE_INSENSITIVE);

    private static final String[] RECEIPT_KW = {
            "pembayaran", "diterima", "masuk", "berhasil", "lunas", "dibayar",
            "menerima", "payment received", "qris"
    };

    /**
     * These are checked before RECEIPT_KW, so text with both kinds of words is always rejected.
     */
    private static final String[] EXCLUDE_KW = {
            "promo", "diskon", "voucher", "cashback", "kupon", "hemat", "gratis",
            "tagihan", "saldo kamu", "saldo anda", "top up", "topup", "isi saldo",
            "kadaluarsa", "akan berakhir", "penarikan", "ditarik",
            "refund", "pengembalian"
    };

    /** Samakan spasi khusus (NBSP, narrow no-break space, ZWNBSP) jadi spasi biasa. */
    private static String norm(String s) {
        if (s == null) return null;
        return s.replace('\u00A0', ' ')
                .replace('\u202F', ' ')
                .replace('\uFEFF', ' ');
    }

    /** Kembalikan jumlah rupiah dari teks, atau -1 bila tak ada "rp <angka>". */
    public static long extractAmount(String combined) {
        if (combined == null) return -1;
        combined = norm(combined);
        Matcher m = RP.matcher(combined);
        if (!m.find()) return -1;
        // Dots are thousand separators and are removed: "12.345" becomes 12345.
        String digits = m.group(1).replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return -1;
        try {
            // Zero gives -1. Digit strings too long for a long throw and also give -1.
            long v = Long.parseLong(digits);
            return v > 0 ? v : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static boolean isLikelyPayment(String title, String body) {
        String combined = combine(title, body).toLowerCase();
        if (combined.trim().isEmpty()) return false;
        for (String kw : EXCLUDE_KW) {
            if (combined.contains(kw)) return false;
        }
        for (String kw : RECEIPT_KW) {
            if (combined.contains(kw)) {
                // Only the first "rp" match is used; later amounts in the text are ignored.
                return extractAmount(combined) > 0;
            }
        }
        return false;
    }

    /** Jumlah bila notifikasi ini pantas diumumkan sebagai pembayaran, atau -1. */
    public static long paymentAmount(String title, String body) {
        if (!isLikelyPayment(title, body)) return -1;
        return extractAmount(combine(title, body));
    }

    /**
     * Varian untuk paket yang sudah dipercaya sebagai aplikasi pembayaran (dipilih dari
     * Mode Tangkap). Hanya daftar pengecualian yang diterapkan, lalu judul/isi digabung
     * diurai — tanpa persyaratan kata-kunci pembayaran. Paket lain memakai varian biasa.
     */
    public static long paymentAmount(String title, String body, boolean trustedPayPackage) {
        if (!trustedPayPackage) return paymentAmount(title, body);
        // Lowercased only for the keyword check. RP is case-insensitive, so extraction works on
        // the original text.
        String c = combine(title, body).toLowerCase();
        for (String kw : EXCLUDE_KW) {
            if (c.contains(kw)) return -1;
        }
        return extractAmount(combine(title, body));
    }

    private static String combine(String title, String body) {
        // Nulls become empty strings, so the result is never null.
        return (title == null ? "" : title) + " " + (body == null ? "" : body);
    }
}
