/*
 * Keeps one static slot per ad network and relays an activity's create, resume and pause calls to
 * whichever slots are filled, always in the same fixed order. As an AdHost it also tracks a shared
 * fallback position: resetFallbackIndex rewinds it to 0, and each loadFallbackNetwork call
 * advances it and scans for a network to show inline inside a given container. All state is
 * static, so every AdManager instance and every activity share the same networks and fallback
 * position. Network slots start null, and the only slot this class fills is the LeadBolt one,
 * inside the fallback scan.
 */
package fr.pellalix.rap;

import android.app.Activity;
import android.view.View;

/**
 * Forwards activity lifecycle calls to the included ad networks and picks the next fallback network.
 */
public final class AdManager implements AdHost {
    /**
     * Both are fixed to false in the static block; isDisabled gates the LeadBolt branch of the
     * fallback scan and feeds maxFallbackIndex.
     */
    private static final boolean isDisabled;
    private static final boolean isDebug;

    /**
     * Each network slot starts null, and the dispatch methods skip any slot that is still null, so
     * an unfilled network never receives lifecycle calls.
     */
    private static MediationNetworkOne mediationNetworkOne;
    private static MediationNetworkTwo mediationNetworkTwo;
    private static MediationNetworkFive mediationNetworkFive;
    private static MediationNetworkThree mediationNetworkThree;
    private static MediationNetworkFour mediationNetworkFour;
    private static MediationNetworkSeven mediationNetworkSeven;
    private static MediationNetworkEight mediationNetworkEight;
    private static MediationNetworkNine mediationNetworkNine;
    private static MediationNetworkSix mediationNetworkSix;

    /**
     * The only slot assigned in this class, created inside loadFallbackNetwork when its branch
     * matches and reused afterwards.
     */
    private static LeadBoltNetwork leadBoltNetwork;

    private static NoopNetworkOne noopNetworkOne;
    private static NoopNetworkTwo noopNetworkTwo;
    private static NoopNetworkThree noopNetworkThree;
    private static NoopNetworkFour noopNetworkFour;
    private static NoopNetworkFive noopNetworkFive;

    /**
     * Inclusive upper bound of the fallback scan.
     */
    private static final int maxFallbackIndex;

    private static int mediationNetworkOneIndex = -1;
    private static int mediationNetworkTwoIndex = -1;
    private static int mediationNetworkThreeIndex = -1;
    private static int mediationNetworkFourIndex = -1;
    private static int noopNetworkOneIndex = -1;
    private static int mediationNetworkFiveIndex = -1;
    private static int leadBoltIndex = 0;
    private static int mediationNetworkSixIndex = -1;
    private static int noopNetworkFourIndex = -1;
    private static int mediationNetworkSevenIndex = -1;
    private static int noopNetworkFiveIndex = -1;
    private static int mediationNetworkEightIndex = -1;
    private static int noopNetworkThreeIndex = -1;
    private static int noopNetworkTwoIndex = -1;
    private static int mediationNetworkNineIndex = -1;
    private static int mediationNetworkOneFallbackIndex = -1;
    private static int mediationNetworkTwoFallbackIndex = -1;
    private static int mediationNetworkThreeFallbackIndex = -1;
    private static int mediationNetworkFourFallbackIndex = -1;
    private static int noopNetworkOneFallbackIndex = -1;
    private static int mediationNetworkFiveFallbackIndex = -1;
    private static int leadBoltFallbackIndex = -1;
    private static int mediationNetworkSixFallbackIndex = -1;
    private static int noopNetworkFourFallbackIndex = -1;
    private static int mediationNetworkSevenFallbackIndex = -1;
    private static int noopNetworkFiveFallbackIndex = -1;
    private static int mediationNetworkEightFallbackIndex = -1;
    private static int noopNetworkThreeFallbackIndex = -1;
    private static int noopNetworkTwoFallbackIndex = -1;
    private static int mediationNetworkNineFallbackIndex = -1;

    /**
     * Never read or written.
     */
    private static boolean adsLoaded = false;
    /**
     * Starts at 0 as a static int default; resetFallbackIndex sets it back to 0 and every
     * loadFallbackNetwork call with a container moves it forward by at least one.
     */
    private static int currentFallbackIndex;

    static {
        isDisabled = false;
        isDebug = false;

        // Worked value: isDisabled is false, so this is Math.max(0, 9) = 9; with isDisabled true
        // it would be Math.max(1, 9) = 9, so the bound is 9 either way.
        maxFallbackIndex = Math.max(isDisabled ? 1 : 0, 9);
    }

    static void init() {
    }

    /**
     * Forwards onCreate to each filled slot in this order; dispatchResume and dispatchPause walk
     * the slots in the same order, so a new network has to be added to all three lists at the same
     * position.
     */
    static void dispatchCreate(final Activity activity) {
        if (mediationNetworkOne != null) {
            mediationNetworkOne.onCreate(activity);
        }
        if (mediationNetworkTwo != null) {
            mediationNetworkTwo.onCreate(activity);
        }
        if (mediationNetworkThree != null) {
            mediationNetworkThree.onCreate(activity);
        }
        if (mediationNetworkFour != null) {
            mediationNetworkFour.onCreate(activity);
        }
        if (noopNetworkOne != null) {
            noopNetworkOne.onCreate(activity);
        }
        if (mediationNetworkFive != null) {
            mediationNetworkFive.onCreate(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onCreate(activity);
        }
        if (mediationNetworkSix != null) {
            mediationNetworkSix.onCreate(activity);
        }
        if (noopNetworkFour != null) {
            noopNetworkFour.onCreate(activity);
        }
        if (mediationNetworkSeven != null) {
            mediationNetworkSeven.onCreate(activity);
        }
        if (noopNetworkFive != null) {
            noopNetworkFive.onCreate(activity);
        }
        if (mediationNetworkEight != null) {
            mediationNetworkEight.onCreate(activity);
        }
        if (noopNetworkThree != null) {
            noopNetworkThree.onCreate(activity);
        }
        if (noopNetworkTwo != null) {
            noopNetworkTwo.onCreate(activity);
        }
        if (mediationNetworkNine != null) {
            mediationNetworkNine.onCreate(activity);
        }
    }

    /**
     * Has no effect.
     */
    static void checkNetworks() {
    }

    /**
     * Forwards onResume to every non-null slot, in the same order as dispatchCreate.
     */
    static void dispatchResume(final Activity activity) {
        if (mediationNetworkOne != null) {
            mediationNetworkOne.onResume(activity);
        }
        if (mediationNetworkTwo != null) {
            mediationNetworkTwo.onResume(activity);
        }
        if (mediationNetworkThree != null) {
            mediationNetworkThree.onResume(activity);
        }
        if (mediationNetworkFour != null) {
            mediationNetworkFour.onResume(activity);
        }
        if (noopNetworkOne != null) {
            noopNetworkOne.onResume(activity);
        }
        if (mediationNetworkFive != null) {
            mediationNetworkFive.onResume(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onResume(activity);
        }
        if (mediationNetworkSix != null) {
            mediationNetworkSix.onResume(activity);
        }
        if (noopNetworkFour != null) {
            noopNetworkFour.onResume(activity);
        }
        if (mediationNetworkSeven != null) {
            mediationNetworkSeven.onResume(activity);
        }
        if (noopNetworkFive != null) {
            noopNetworkFive.onResume(activity);
        }
        if (mediationNetworkEight != null) {
            mediationNetworkEight.onResume(activity);
        }
        if (noopNetworkThree != null) {
            noopNetworkThree.onResume(activity);
        }
        if (noopNetworkTwo != null) {
            noopNetworkTwo.onResume(activity);
        }
        if (mediationNetworkNine != null) {
            mediationNetworkNine.onResume(activity);
        }
    }

    /**
     * Same as checkNetworks: has no effect.
     */
    static void checkNetworksAgain() {
    }

    /**
     * Forwards onPause to every non-null slot, in the same order as dispatchCreate.
     */
    static void dispatchPause(final Activity activity) {
        if (mediationNetworkOne != null) {
            mediationNetworkOne.onPause(activity);
        }
        if (mediationNetworkTwo != null) {
            mediationNetworkTwo.onPause(activity);
        }
        if (mediationNetworkThree != null) {
            mediationNetworkThree.onPause(activity);
        }
        if (mediationNetworkFour != null) {
            mediationNetworkFour.onPause(activity);
        }
        if (noopNetworkOne != null) {
            noopNetworkOne.onPause(activity);
        }
        if (mediationNetworkFive != null) {
            mediationNetworkFive.onPause(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onPause(activity);
        }
        if (mediationNetworkSix != null) {
            mediationNetworkSix.onPause(activity);
        }
        if (noopNetworkFour != null) {
            noopNetworkFour.onPause(activity);
        }
        if (mediationNetworkSeven != null) {
            mediationNetworkSeven.onPause(activity);
        }
        if (noopNetworkFive != null) {
            noopNetworkFive.onPause(activity);
        }
        if (mediationNetworkEight != null) {
            mediationNetworkEight.onPause(activity);
        }
        if (noopNetworkThree != null) {
            noopNetworkThree.onPause(activity);
        }
        if (noopNetworkTwo != null) {
            noopNetworkTwo.onPause(activity);
        }
        if (mediationNetworkNine != null) {
            mediationNetworkNine.onPause(activity);
        }
    }

    @Override
    public final void resetFallbackIndex() {
        // After this, the next loadFallbackNetwork call starts its scan at index 1.
        AdManager.currentFallbackIndex = 0;
    }

    @Override
    public final void loadFallbackNetwork(final Activity activity, final View topLevelAdContainer) {
        // With a null container there is nowhere to look up a view, so the call returns without
        // advancing the shared position.
        if (topLevelAdContainer != null) {
            // The position advances before the scan; for example from 0 the scan starts at 1, and
            // each later call starts one higher than the last stored position.
            int i = currentFallbackIndex + 1;
            currentFallbackIndex = i;

            AdNetwork network = null;

            // Scans upward to maxFallbackIndex inclusive: from a start of 1 the checks cover 1 to
            // 9 and the loop exits at 10, and a start above 9 exits at once; either way network
            // stays null unless the LeadBolt branch matched.
            while (true) {
                if (i > maxFallbackIndex) {
                    break;
                }

                // LeadBolt is chosen only when isDisabled is true and the index equals -1; on a
                // match the shared position is set to that index and the existing instance is
                // reused if there is one.
                if (isDisabled && i == -1) {
                    currentFallbackIndex = i;
                    if (leadBoltNetwork == null) {
                        leadBoltNetwork = new LeadBoltNetwork();
                    }
                    network = leadBoltNetwork;
                    break;
                }

                i++;
            }

            // Marks the chosen network as a fallback driven by this host before anything is shown.
            if (network != null) {
                network.host = this;
                network.fallbackMode = true;
            }

            if (network != null) {
                // The target view is looked up under the container by the network's priority; when
                // none is found the network stays marked as fallback but nothing is displayed.
                final View foundView = ViewFinder.findView(topLevelAdContainer, network.getPriority());
                if (foundView != null) {
                    network.showInline(activity, foundView);
                }
            }
        }
    }
}
