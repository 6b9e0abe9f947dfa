/*
 * Records, per user and resource, the System.currentTimeMillis() time of the last successful
 * access check, in a two-level map of user id to resource id to time owned by one lazily created
 * instance. AuthorizationFilter.doFilter reads that time to decide whether to check again, stores
 * a fresh one on success and drops it on failure; flushData forgets a whole user. Both levels are
 * ConcurrentHashMap, so request threads share them without locks.
 */
package com.calvodex.amp.proxyServer.authorization;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class AuthorizationMapper {
    private static AuthorizationMapper self = null;

    private AuthorizationMapper(){

    }

    public static synchronized AuthorizationMapper getInstance(){
        if(self == null){
            self = new AuthorizationMapper();
        }
        return self;
    }

    private Map<Long, AccessDetails> userIdToCheckMap = new ConcurrentHashMap<>();

    public void updateShareCheckedTime(Long userId, Long resourceId){
        AccessDetails accessDetailsOfTheUser = userIdToCheckMap.get(userId);
        if(accessDetailsOfTheUser == null){
            // putIfAbsent returns null when this thread inserted the new record, whose constructor
            // already stamped the time, so the next branch is skipped; if another thread inserted
            // first, its record is returned and updated instead.
            accessDetailsOfTheUser = userIdToCheckMap.putIfAbsent(userId, new AccessDetails(resourceId));
        }
        if(accessDetailsOfTheUser != null){
            accessDetailsOfTheUser.updateResourceShareChecked(resourceId);
        }
    }

    public Long getLastShareCheckedTime(Long userId, Long resourceId){
        // 1 ms after the epoch stands for never checked, so doFilter's minute difference lands far
        // above any threshold and a fresh check runs.
        Long lastCheckedTime = 1l;
        AccessDetails accessDetailsOfTheUser = userIdToCheckMap.get(userId);
        if(accessDetailsOfTheUser != null){
            lastCheckedTime = Optional.ofNullable(accessDetailsOfTheUser.getLastShareCheckedTime(resourceId)).orElse(lastCheckedTime);
        }
        return lastCheckedTime;
    }

    public void removeShareCheckedTime(Long userId, Long resourceId) {
        AccessDetails accessDetailsOfTheUser = userIdToCheckMap.get(userId);
        if(accessDetailsOfTheUser != null){
            accessDetailsOfTheUser.removeLastShareCheckedTime(resourceId);
        }
    }

    public void flushData(Long userId) {
        userIdToCheckMap.remove(userId);
    }

    private class AccessDetails {
        private Map<Long, Long> resourceIdToLastShareCheckedMap = new ConcurrentHashMap<>(); /* Store resourceId to lastShareCheckedTimeMapping */

        private AccessDetails(Long resourceId){
            this.updateTimeForResource(resourceId);
        }

        private Long getLastShareCheckedTime(Long resourceId){
            return resourceIdToLastShareCheckedMap.get(resourceId);
        }

        private void updateResourceShareChecked(Long resourceId){
            this.updateTimeForResource(resourceId);
        }

        private void removeLastShareCheckedTime(Long resourceId) {
            resourceIdToLastShareCheckedMap.remove(resourceId);
        }

        private void updateTimeForResource(Long resourceId){
            resourceIdToLastShareCheckedMap.put(resourceId, System.currentTimeMillis());
        }
    }
}
