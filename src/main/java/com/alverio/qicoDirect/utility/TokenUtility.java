package com.alverio.qicoDirect.utility;

import timber.log.Timber;

public class TokenUtility {
    private static final int ENCODING_LENGTH = 6;

    /**
     * token 앞에 '0'을 채워 ENCODING_LENGTH 자리로 맞추고, 앞의 ENCODING_LENGTH 자리만 반환
     * @param phoneToken 자릿수를 맞출 token
     * @return ENCODING_LENGTH 자리의 token
     */
    public static String randomIdAsByte(String phoneToken) {
        StringBuilder phoneTokenBuilder = new StringBuilder();
        if (phoneToken.length() < ENCODING_LENGTH) {
            int diff = ENCODING_LENGTH - phoneToken.length();
            for (int i = 0; i < diff; i++) {
                phoneTokenBuilder.append('0');
            }
        }
        // Pads short tokens and cuts long ones to exactly six characters. For example, "42"
        // becomes "000042" and "12345678" becomes "123456".
        String finalToken = phoneTokenBuilder.append(phoneToken).toString().substring(0, ENCODING_LENGTH);
        Timber.d("phoneToken :%s", finalToken);
        return finalToken;
    }
}
