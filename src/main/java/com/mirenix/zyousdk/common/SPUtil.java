/*
 * Keeps a short history of account strings in a private SharedPreferences file, stored as a string
 * set above SDK level 11 and as one "|"-joined string at level 11 and below. setMessage(Context,
 * String) reads the current set through getMessage, trims it, adds the new entry and commits.
 * UpdateHistoryAccount drops matching entries and rewrites the whole set through
 * setMessage(Context, Set). Reads and writes choose the same storage form by the same
 * getAndroidSDKVersion check.
 */
package com.mirenix.zyousdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.mirenix.zyousdk.common.log.MTPLog;

import java.util.HashSet;
import java.util.Set;

/**
 * 保存多个账户信息
 */
public class SPUtil {

    /**
     * Single shared instance, created lazily by getInstance and never reset.
     */
    private static SPUtil _spUtil;
    private MTPLog log = MTPLog.getInstance();
    // SharedPreferences 存入在该文件中
    private static final String key = "ZYouSDK";
    private static final String itemKey = "setAccounts";

    /**
     * Bound on stored entries: the loop in setMessage keeps at most two other entries, and the new
     * one makes three.
     */
    private static final int saveCount = 3;

    public static SPUtil getInstance() {
        if (_spUtil == null) {
            _spUtil = new SPUtil();
        }

        return _spUtil;
    }

    /**
     * 存入该用户
     *
     * @param item
     */
    public void setMessage(Context context, String item) {
        SharedPreferences sharePreferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        Set<String> set = getMessage(context);
        Set<String> accounts = new HashSet<String>();

        // 如果以前添加过，删除后再次添加
        if (set != null) {
            // Works on a new set rather than editing the one returned by getMessage, which on
            // newer levels belongs to the preferences.
            accounts.addAll(set);

            if (set.size() > 0) {
                // i counts entries kept so far and does not count a copy of item; once it reaches
                // saveCount the current entry is dropped. Example with stored {a, b, c} and item
                // d: a gives i=1, b gives i=2, c gives i=3 and is removed, so {a, b, d} is saved.
                // Which entries count as older follows the HashSet iteration order.
                int i = 0;
                for (String string : set) {
                    i++;
                    if (string.equals(item)) {
                        accounts.remove(string);
                        i--;
                    }

                    // 超出保存数量的旧账户被移除
                    if (i >= saveCount) {
                        accounts.remove(string);
                    }
                }
            }
        }
        // Added after the trimming, so the new entry is present even when it matched and was
        // removed above.
        accounts.add(item);

        SharedPreferences.Editor editor = sharePreferences.edit();
        // Above level 11 the native string set is stored; otherwise putStringSet flattens it into
        // one string.
        if (getAndroidSDKVersion() > 11) {
            editor.putStringSet(itemKey, accounts);

        } else {
            putStringSet(editor, itemKey, accounts);
        }
        // commit writes synchronously, and its boolean result is ignored.
        editor.commit();
    }

    /**
     * 从历史账户中移除包含该账户名（去掉 "TU"）的记录，游客账户除外
     *
     * @param item
     */
    public void UpdateHistoryAccount(Context context, String item) {
        log.d("accountHistory-> UpdateHistoryAccount, accountName: " + item);

        // Null on newer levels when nothing is stored yet; in that case an empty set is written
        // back below.
        Set<String> originalAccounts = getMessage(context);
        // 需要更新到sp中的数据集
        Set<String> accountsWantSaveToSp = new HashSet<String>();

        if (originalAccounts != null) {
            accountsWantSaveToSp.addAll(originalAccounts);

            // Names containing "yk_" or "Guest" leave the history unchanged. Otherwise every
            // stored entry that contains item with each "TU" removed is dropped; for example, item
            // "TU42" removes any entry containing "42".
            if (!item.contains("yk_") && !item.contains("Guest") && originalAccounts.size() > 0) {
                for (String getAccFromSp : originalAccounts) {
                    if (getAccFromSp.contains(item.replace("TU", ""))) {
                        log.d("accountHistory-> UpdateHistoryAccount, contains: " + item);
                        accountsWantSaveToSp.remove(getAccFromSp);
                    }
                }
            }

        }

        // 重新把新的数据集accountsWantSaveToSp保存到sp中
        this.setMessage(context, accountsWantSaveToSp);

    }

    /**
     * 存入信息
     *
     * @param message
     */
    public void setMessage(Context context, Set<String> message) {
        // Overwrites the stored set as a whole with no size limit, unlike the single-item
        // setMessage.
        SharedPreferences sharePreferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePreferences.edit();
        if (getAndroidSDKVersion() > 11) {
            editor.putStringSet(itemKey, message);

        } else {
            putStringSet(editor, itemKey, message);
        }
        editor.commit();
    }


    /**
     * 获取该消息
     *
     * @return
     */

    public Set<String> getMessage(Context context) {
        // Returns null on newer levels when nothing is stored, but an empty set on older ones, so
        // callers check for both.
        SharedPreferences sharePreferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        if (getAndroidSDKVersion() > 11) {
            return sharePreferences.getStringSet(itemKey, null);

        } else {
            return getStringSet(sharePreferences, itemKey, new HashSet<String>());
        }
    }

    /**
     * Returns the second comma-separated field, e.g. "name,pwd" gives "pwd". Input with no comma
     * throws ArrayIndexOutOfBoundsException.
     */
    public String getSPContent(String spStr) {
        String[] spSplit = spStr.split(",");
        return spSplit[1];
    }

    /**
     * Appends a "|" after each value in iteration order, e.g. {a, b} becomes "a|b|", and stores
     * the result as one string under key.
     */
    public static SharedPreferences.Editor putStringSet(SharedPreferences.Editor editor, String key, Set<String> values) {
        boolean isValuesNotNull = values != null;
        if (!values.isEmpty() | isValuesNotNull) {
            String valueStr = "";
            for (String str : values) {
                valueStr += str.toString();
                valueStr += "|";
            }

            editor.putString(key, valueStr);
        }
        return editor;
    }

    /**
     * Reverse of putStringSet: "a|b|" splits into a and b, and empty pieces are skipped. An empty
     * or missing string yields defaultReturnValue.
     */
    public static Set<String> getStringSet(SharedPreferences preferences, String key, Set<String> defaultReturnValue) {
        String valueStr = preferences.getString(key, "");

        if (!valueStr.isEmpty()) {
            String[] values = valueStr.split("\\|");
            Set<String> set = new HashSet<String>();
            for (String str : values) {
                if (!str.isEmpty()) {
                    set.add(str);
                }
            }

            return set;
        }
        return defaultReturnValue;
    }

    /**
     * Returns Build.VERSION.SDK_INT, the platform API level.
     */
    private int getAndroidSDKVersion() {
        int version = 0;
        try {
            version = Build.VERSION.SDK_INT;
        } catch (NumberFormatException e) {
            log.e(e);
        }
        return version;
    }
}
