package com.miretra.mea2.models;

/** A ticket offer that events refer to by ticketPackageId. */
public interface TicketPackage {
    long getId();

    String getTitle();
}
