/*
 * Holds the channel id, notification id, intent action and extra key that ForegroundService uses
 * to build, post and replace its notification.
 */
package com.BriteTor.Ta.Services

object NotificationObjects {
    const val CHANNEL_ID = "com.britetor.tomms.tommsOnPremiseTomsk"
    const val GROUP_KEY = "moyeee"
    const val ON_GOING_KEY = 4871.toShort()

    private const val PREFIX = "com.britetor.tomms.action."
    const val EXTRA_MESSAGE = "message"
    const val NOTIFICATION_ACTION_SHOW_MSG = "${PREFIX}show_msg"
}
