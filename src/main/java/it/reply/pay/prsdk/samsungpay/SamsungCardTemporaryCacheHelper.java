/*
 * Keeps a persistent list of CardTemporaryCacheObject entries as one Gson JSON array, stored
 * through StorageHelper under a single key. The presence of that key, checked through
 * PreferencesHelper, marks the cache as initialized. initialize writes an empty array once, and
 * every read or write method throws an Exception until it has run. Each operation reads the whole
 * array, parses it, then searches it, appends to it, or removes from it and writes the full array
 * back. Timestamps are stored, but these methods never examine them, so nothing expires here.
 */
package it.reply.pay.prsdk.samsungpay;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.reply.pay.prsdk.storage.PreferencesHelper;
import it.reply.pay.prsdk.storage.StorageHelper;
import it.reply.pay.prsdk.util.CustomLogger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Helper class used to handle
 * Temporary cache of card data
 */

public class SamsungCardTemporaryCacheHelper {

    /**
     * A single storage key holds the whole JSON array, and the initialization check looks for this
     * same key.
     */
    private static final String CARD_TEMPORARY_CACHE_KEY = "cardTemporaryCache";
    private static final String TAG = "SamsungCardTemporaryCacheHelper";

    /**
     * @return true if cache is already initialized
     */
    private static boolean isCacheAlreadyInitialized(final Context ctx) {
        // Checks only that the key exists, not its contents, so a stored value that parses to null
        // still counts as initialized.
        final boolean result = PreferencesHelper.getInstance(ctx).containKey(CARD_TEMPORARY_CACHE_KEY);
        CustomLogger.d(TAG, "Called isCacheAlreadyInitialized - result is " + result);
        return result;
    }

    /**
     * Method used to
     * Initialize the temporary cache with an empty arraylist
     */
    private static void initializeCache(final Context ctx) {
        CustomLogger.d(TAG, "...Initialize cache for CardTemporaryCacheObject!");
        final Gson gson = new Gson();
        // The anonymous TypeToken subclass passes the generic type
        // ArrayList<CardTemporaryCacheObject> to Gson; an empty list serializes as "[]".
        StorageHelper.getInstance().storeData(ctx, CARD_TEMPORARY_CACHE_KEY, gson.toJson(new ArrayList<CardTemporaryCacheObject>(), new TypeToken<ArrayList<CardTemporaryCacheObject>>() {
        }.getType()));
    }

    /**
     * Initializes the cache if it is not initialized yet
     */
    static void initialize(final Context ctx) {
        // Running this again leaves an existing cache untouched, so stored entries survive
        // repeated initialization.
        if (!isCacheAlreadyInitialized(ctx)) {
            CustomLogger.d(TAG, "Initialize SamsungCardTemporaryCacheHelper");
            initializeCache(ctx);
        }
    }

    /**
     * Used to store a CardTemporaryCacheObject into
     * temporary cache
     *
     * @param ctx             - context
     * @param cacheObjectToBe - cache object to be stored
     * @throws Exception if cache is not initialized
     */
    static void storeIntoCache(final Context ctx, final CardTemporaryCacheObject cacheObjectToBe) throws Exception {

        CustomLogger.d(TAG, "Store CardTemporaryCacheObject passed like param into cache");

        // Callers must run initialize first, and each cache operation repeats this check.
        if (!isCacheAlreadyInitialized(ctx)) {
            CustomLogger.e(TAG, "SAMSUNG CARD TEMPORARY CACHE IS NOT INITIALIZED!");
            throw new Exception("Samsung card temporary cache is not initialized! Initialize first calling initializeCache() method");
        } else {
            // get current cache
            final String currentCache = StorageHelper.getInstance().getData(ctx, CARD_TEMPORARY_CACHE_KEY);
            CustomLogger.d(TAG, "(storeIntoCache) - Getting current cache... retrieved " + currentCache);

            CustomLogger.d(TAG, "(storeIntoCache) - OK adding new object into cache");
            final Gson gson = new Gson();
            // The TypeToken tells Gson the element type; without it, the list would hold generic
            // maps instead of CardTemporaryCacheObject entries.
            ArrayList<CardTemporaryCacheObject> list = gson.fromJson(currentCache, new TypeToken<ArrayList<CardTemporaryCacheObject>>() {
            }.getType());
            // Gson returns null for an empty or "null" stored string, so a fresh list is started
            // instead of failing.
            if (list == null) {
                list = new ArrayList<>();
                list.add(cacheObjectToBe);
                CustomLogger.d(TAG, "(storeIntoCache) - New list into cache is: " + list.toString());
            } else {
                // Appends without checking for an existing entry with the same cmcCardId.
                // Duplicates can therefore build up: lookups return the first one, and removal
                // drops them all.
                list.add(cacheObjectToBe);
                CustomLogger.d(TAG, "(storeIntoCache) - New list into cache is: " + list.toString());
            }

            CustomLogger.d(TAG, "(storeIntoCache) - Saving new cache into storage");
            // The whole list is written back, replacing the previous array.
            StorageHelper.getInstance().storeData(ctx, CARD_TEMPORARY_CACHE_KEY, gson.toJson(list, new TypeToken<ArrayList<CardTemporaryCacheObject>>() {
            }.getType()));
            CustomLogger.d(TAG, "(storeIntoCache) - COMPLETED!");
        }
    }

    /**
     * Method used to get the CardTemporaryCacheObject with the given cmcCardId from cache
     *
     * @return the object found, or null
     */
    public static CardTemporaryCacheObject getFromCache(final Context ctx, final String cmcCardId) throws Exception {
        CustomLogger.d(TAG, "Get Object from cache with cmcCardId: " + cmcCardId);
        if (!isCacheAlreadyInitialized(ctx)) {
            CustomLogger.e(TAG, "SAMSUNG CARD TEMPORARY CACHE IS NOT INITIALIZED!");
            throw new Exception("Samsung card temporary cache is not initialized! Initialize first calling initializeCache() method");
        } else {
            CustomLogger.d(TAG, "(getFromCache) - Retrieving object");
            final String currentCache = StorageHelper.getInstance().getData(ctx, CARD_TEMPORARY_CACHE_KEY);
            CustomLogger.d(TAG, "(getFromCache) - Getting current cache... retrevied " + currentCache);

            CustomLogger.d(TAG, "(getFromCache) - Get ArrayList " + currentCache);
            final Gson gson = new Gson();
            ArrayList<CardTemporaryCacheObject> list = gson.fromJson(currentCache, new TypeToken<ArrayList<CardTemporaryCacheObject>>() {
            }.getType());
            // An empty list, or one that parses to null, is logged and falls through to the null
            // return.
            if (list != null && !list.isEmpty()) {
                for (final CardTemporaryCacheObject obj : list) {
                    // An empty or null cmcCardId never matches, so that lookup always returns
                    // null. Otherwise the first entry in insertion order wins, e.g. with two
                    // stored entries for "A", the one added first is returned.
                    if (!TextUtils.isEmpty(cmcCardId) && cmcCardId.equals(obj.getCmcCardId())) {
                        CustomLogger.d(TAG, "(getFromCache) - Object FOUND! return it");
                        return obj;
                    }
                }
            } else {
                CustomLogger.e(TAG, "(getFromCache) - LIST FROM CACHE IS EMPTY or NULL OBJECT!");
            }
        }

        return null;
    }

    /**
     * Returns null rather than an empty list when nothing is stored, so callers must check for
     * null. The list is parsed fresh from storage, so changing it does not change the cache unless
     * something stores it.
     */
    public static ArrayList<CardTemporaryCacheObject> getAllFromCache(final Context ctx) throws Exception {
        CustomLogger.d(TAG, "Getting all objects from cache!!!");
        if (!isCacheAlreadyInitialized(ctx)) {
            CustomLogger.e(TAG, "SAMSUNG CARD TEMPORARY CACHE IS NOT INITIALIZED!");
            throw new Exception("Samsung card temporary cache is not initialized! Initialize first calling initializeCache() method");
        } else {
            CustomLogger.d(TAG, "(getAllFromCache) - Retrieving objects");
            final String currentCache = StorageHelper.getInstance().getData(ctx, CARD_TEMPORARY_CACHE_KEY);
            CustomLogger.d(TAG, "(getAllFromCache) - Getting current cache... retrevied " + currentCache);

            CustomLogger.d(TAG, "(getAllFromCache) - Get ArrayList " + currentCache);
            final Gson gson = new Gson();
            ArrayList<CardTemporaryCacheObject> list = gson.fromJson(currentCache, new TypeToken<ArrayList<CardTemporaryCacheObject>>() {
            }.getType());
            if (list != null && !list.isEmpty()) {
                return list;
            } else {
                CustomLogger.e(TAG, "(getFromCache) - LIST FROM CACHE IS EMPTY or NULL OBJECT!");
            }
        }

        return null;
    }

    /**
     * Method used to delete from cache the Object with cmcCardId passed
     */
    public static boolean removeFromCache(final Context ctx, final String cmcCardId) throws Exception {
        CustomLogger.d(TAG, "REMOVE Object from cache with cmcCardId: " + cmcCardId);
        if (!isCacheAlreadyInitialized(ctx)) {
            CustomLogger.e(TAG, "SAMSUNG CARD TEMPORARY CACHE IS NOT INITIALIZED!");
            throw new Exception("Samsung card temporary cache is not initialized! Initialize first calling initializeCache() method");
        } else {
            final String currentCache = StorageHelper.getInstance().getData(ctx, CARD_TEMPORARY_CACHE_KEY);
            CustomLogger.d(TAG, "(removeFromCache) - Getting current cache... retrevied " + currentCache);

            CustomLogger.d(TAG, "(removeFromCache) - OK getting ArrayList from cache");
            final Gson gson = new Gson();
            ArrayList<CardTemporaryCacheObject> list = gson.fromJson(currentCache, new TypeToken<ArrayList<CardTemporaryCacheObject>>() {
            }.getType());
            // An empty stored list returns false without writing anything.
            if (list != null && !list.isEmpty()) {
                Iterator<CardTemporaryCacheObject> iteratorObject = list.iterator();
                while (iteratorObject.hasNext()) {
                    final CardTemporaryCacheObject cacheObject = iteratorObject.next();
                    // Keeps scanning after a match, so every entry with this id is removed. It
                    // uses the iterator's remove to avoid a ConcurrentModificationException.
                    if (!TextUtils.isEmpty(cmcCardId) && cacheObject.getCmcCardId().equals(cmcCardId)) {
                        CustomLogger.d(TAG, "(removeFromCache) - OBJECT FOUND - remove it from list");
                        iteratorObject.remove();
                    }
                }
            } else {
                CustomLogger.e(TAG, "(removeFromCache) - LIST FROM CACHE IS EMPTY!");
                return false;
            }

            CustomLogger.d(TAG, "(removeFromCache) - Saving new cache into storage");
            // The list is rewritten even when nothing matched, so true only means the cache was
            // non-empty, not that an entry was removed.
            StorageHelper.getInstance().storeData(ctx, CARD_TEMPORARY_CACHE_KEY, gson.toJson(list, new TypeToken<ArrayList<CardTemporaryCacheObject>>() {
            }.getType()));
            CustomLogger.d(TAG, "(removeFromCache) - COMPLETED!");

            return true;
        }
    }

    /**
     * Method used to check if a specific card
     * is in cache with cardId passed
     */
    public static boolean isCardInCache(final Context ctx, final String cmcCardId) throws Exception {
        CustomLogger.d(TAG, "Get Object from cache with cmcCardId: " + cmcCardId);
        if (!isCacheAlreadyInitialized(ctx)) {
            CustomLogger.e(TAG, "SAMSUNG CARD TEMPORARY CACHE IS NOT INITIALIZED!");
            throw new Exception("Samsung card temporary cache is not initialized! Initialize first calling initializeCache() method");
        } else {
            CustomLogger.d(TAG, "(isCardInCache) - Retrieving object");
            final String currentCache = StorageHelper.getInstance().getData(ctx, CARD_TEMPORARY_CACHE_KEY);
            CustomLogger.d(TAG, "(isCardInCache) - Getting current cache... retrevied " + currentCache);

            CustomLogger.d(TAG, "(isCardInCache) - Get ArrayList " + currentCache);
            final Gson gson = new Gson();
            ArrayList<CardTemporaryCacheObject> list = gson.fromJson(currentCache, new TypeToken<ArrayList<CardTemporaryCacheObject>>() {
            }.getType());
            if (list != null && !list.isEmpty()) {
                for (final CardTemporaryCacheObject obj : list) {
                    // Matches the same way as getFromCache, so an empty or null id is never found.
                    if (!TextUtils.isEmpty(cmcCardId) && cmcCardId.equals(obj.getCmcCardId())) {
                        CustomLogger.d(TAG, "(isCardInCache) - Object FOUND! return it");
                        return true;
                    }
                }
            } else {
                CustomLogger.e(TAG, "(isCardInCache) - LIST FROM CACHE IS EMPTY or NULL OBJECT!");
            }
        }

        // Also reached when the list is empty. The timestamp is not considered, so an old entry
        // still counts as present.
        return false;
    }
}
