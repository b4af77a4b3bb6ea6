/*
 * Server-side profile that supplies the EacV2Server for distributed EAC.
 */
package com.c10n.scalibur.profile.distributed;

public interface ServerProfile {

	public EacV2Server getDistributedEIdEac();
}
