/*
 * Immutable triple built once from the registration reply. The mac is stored but has no getter, so
 * only the agent code and the register code can be read back.
 */
package com.pelsara.jyeducation803.entity;

/**
 * The agent registration server's answer for a device: its mac, the agent code asked with and the
 * register code returned.
 */
public class AgentRegister {
    private String mac;
    private String agentCode;
    private String registerCode;

    public AgentRegister(String mac, String agentCode, String registerCode) {
        this.mac = mac;
        this.agentCode = agentCode;
        this.registerCode = registerCode;
    }

    public String getAgentCode() {
        return agentCode;
    }

    public String getRegisterCode() {
        return registerCode;
    }
}
