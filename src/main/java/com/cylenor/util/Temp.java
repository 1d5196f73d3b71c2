package com.cylenor.util;

import com.cylenor.meetingsdk.R;

import java.util.Random;

/**
 * Sample data for screens shown without a meeting.
 */
public class Temp {
    private static final String SURNAMES = "赵钱孙李周吴郑王冯陈褚卫蒋沈韩杨朱秦尤许何吕施张";
    private static final String GIVEN = "伟芳娜敏静丽强磊军洋勇艳杰娟涛明超秀霞平刚桂英华";
    private static final Random random = new Random();

    /**
     * A surname followed by one or two given-name characters.
     */
    public static String randomName() {
        StringBuilder name = new StringBuilder();
        name.append(SURNAMES.charAt(random.nextInt(SURNAMES.length())));
        int n = 1 + random.nextInt(2);
        for (int i = 0; i < n; i++) {
            name.append(GIVEN.charAt(random.nextInt(GIVEN.length())));
        }
        return name.toString();
    }

    /**
     * The default head picture, as an image loader address.
     */
    public static String getPic() {
        return "drawable://" + R.drawable.ic_head;
    }
}
