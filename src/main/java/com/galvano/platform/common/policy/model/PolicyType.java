/*
 * Policy kinds; each constant name must match a server "type" string exactly, because the model
 * classes parse them with valueOf.
 */
package com.galvano.platform.common.policy.model;

public enum PolicyType
{
    SERVICE_AD,
    SERVICE,
    PRIVACY,
    AD,
    NIGHT_PUSH
}
