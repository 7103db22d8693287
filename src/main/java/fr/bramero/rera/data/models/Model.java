/*
 * Serializable base for the data models, declaring shared enums for the operator managing a stop
 * and the service of a passage.
 */
package fr.bramero.rera.data.models;

import java.io.Serializable;

public class Model implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum Manager
    {
        ManagerUndefined, ManagerRATP, ManagerSNCF
    }

    public enum Service
    {
        ServiceUndefined, ServiceDeparture, ServiceServed, ServiceNotServed, ServiceTerminus
    }
}
