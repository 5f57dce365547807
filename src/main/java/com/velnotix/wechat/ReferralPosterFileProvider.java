/*
 * Empty FileProvider subclass; all URI serving comes from the inherited FileProvider.
 */
package com.velnotix.wechat;

import androidx.core.content.FileProvider;

public final class ReferralPosterFileProvider extends FileProvider {}
