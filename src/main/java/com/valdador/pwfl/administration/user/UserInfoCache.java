package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.util.SpringContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The {@link UserInfo} of users by name, read once and kept until {@link #clearAll()}. A name
 * without a user record gives an anonymous UserInfo, which is not kept.
 */
@Component
public class UserInfoCache {

    @Autowired
    private UserService userService;

    /**
     * A concurrent map, because the component is shared by all threads. Entries are never
     * refreshed, so a changed or deactivated user shows old data until clearAll.
     */
    private final Map<String, UserInfo> cache = new ConcurrentHashMap<>();

    public static UserInfoCache get() {
        return SpringContext.getBean(UserInfoCache.class);
    }

    public UserInfo get(String userName) {
        UserInfo cached = cache.get(userName);
        if (cached != null) {
            return cached;
        }
        User user = userService.getUser(userName);
        if (user == null) {
            // Not kept, so a record created later is found on the next call.
            return UserInfo.anonymous(userName);
        }
        UserInfo userInfo = UserInfo.fromEntity(user);
        cache.put(userName, userInfo);
        return userInfo;
    }

    public void clearAll() {
        cache.clear();
    }
}
