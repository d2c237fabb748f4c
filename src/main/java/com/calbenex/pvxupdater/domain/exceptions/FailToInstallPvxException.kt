/*
 * Exception whose message names the app whose newest version failed to install.
 */
package com.calbenex.pvxupdater.domain.exceptions

import com.calbenex.pvxupdater.domain.model.AppToUpdate

class FailToInstallPvxException(app: AppToUpdate): Exception("Fail to install newest ${app.name}")
