package kd.bos.dataentity.resource;

/**
 * @description 平台替身：多语言资源，直接返回传入的文本
 */
public class ResManager {

    /**
     * This stub ignores resourceId, systemType and args and returns text as given, unlike the
     * platform, which loads localized text.
     */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
