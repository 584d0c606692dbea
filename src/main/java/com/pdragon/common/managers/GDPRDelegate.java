package com.pdragon.common.managers;

/**
 * Told how the launch consent ended: 0 failed or skipped, 1 no dialog needed, 2 agreed, 3 refused.
 */
public interface GDPRDelegate {
    void onComplete(int code, String msg);
}
