/*
 * Client-side profile that supplies the EacV2Client for distributed EAC.
 */
package com.c10n.scalibur.profile.distributed;

public interface ClientProfile {

	public EacV2Client getDistributedEIdEac();
}
