/*
 * Spells a whole number as Indonesian words by splitting it into triliun, miliar, juta and ribu
 * groups plus a remainder below one thousand, then spelling each group with the same small-number
 * routine. The payment service uses it to build the spoken payment sentence.
 */
package com.dorvitia.qrisvoice;

/**
 * Mengubah bilangan menjadi kata-kata dalam bahasa Indonesia.
 */
public final class IndonesianNumberFormatter {
    private IndonesianNumberFormatter() {}

    /**
     * Index 0 is empty because callers only look up digits 1 to 9; a zero digit in a group adds no
     * word at all.
     */
    private static final String[] ANGKA = {
            "", "satu", "dua", "tiga", "empat", "lima",
            "enam", "tujuh", "delapan", "sembilan"
    };

    public static String toWords(long n) {
        if (n == 0) return "nol";
        if (n < 0) return "minus " + toWords(-n);

        StringBuilder s = new StringBuilder();
        long t = n;
        // Example 1,234,567 splits into triliun 0, miliar 0, juta 1, ribu 234 and sisa 567, giving
        // "satu juta dua ratus tiga puluh empat ribu lima ratus enam puluh tujuh".
        long triliun = t / 1_000_000_000_000L;
        t %= 1_000_000_000_000L;
        long miliar = t / 1_000_000_000L;
        t %= 1_000_000_000L;
        long juta = t / 1_000_000L;
        t %= 1_000_000L;
        long ribu = t / 1_000L;
        long sisa = t % 1_000L;

        if (triliun > 0) append(s, toWordsSmall(triliun) + " triliun");
        if (miliar > 0) append(s, toWordsSmall(miliar) + " miliar");
        if (juta > 0) append(s, toWordsSmall(juta) + " juta");
        if (ribu > 0) {
            // Only the thousands group uses the "se" form for one, so 1,000 reads "seribu" while
            // 1,000,000 reads "satu juta".
            if (ribu == 1) {
                append(s, "seribu");
            } else {
                append(s, toWordsSmall(ribu) + " ribu");
            }
        }
        if (sisa > 0) append(s, toWordsSmall(sisa));
        return s.toString();
    }

    private static void append(StringBuilder s, String w) {
        // Empty words are skipped so that a zero group adds no stray space.
        if (w == null || w.isEmpty()) return;
        if (s.length() > 0) s.append(' ');
        s.append(w);
    }

    /**
     * Spells a group value below one thousand. Zero returns an empty string, which append then
     * drops.
     */
    private static String toWordsSmall(long n) {
        if (n == 0) return "";
        StringBuilder s = new StringBuilder();
        if (n >= 100) {
            long ratus = n / 100;
            n %= 100;
            if (ratus == 1) {
                append(s, "seratus");
            } else {
                append(s, ANGKA[(int) ratus] + " ratus");
            }
        }
        if (n >= 20) {
            long puluh = n / 10;
            long satuSisa = n % 10;
            String puluhWord = ANGKA[(int) puluh] + " puluh";
            if (satuSisa > 0) {
                append(s, puluhWord + " " + ANGKA[(int) satuSisa]);
            } else {
                append(s, puluhWord);
            }
        } else if (n == 10) {
            append(s, "sepuluh");
        } else if (n == 11) {
            append(s, "sebelas");
        } else if (n >= 12) {
            append(s, ANGKA[(int) (n - 10)] + " belas");
        } else if (n > 0) {
            append(s, ANGKA[(int) n]);
        }
        return s.toString();
    }
}
