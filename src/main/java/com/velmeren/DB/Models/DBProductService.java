/*
 * Maps product service rows. serviceType holds a ServiceType id, which boardingsInRange in
 * DBBooking matches to pick the service ids of one type.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBProductService", id = "_id")
public class DBProductService extends SyncableEntity {
    public enum ServiceType {
        Boarding(1), Daycare(2);

        private final int id;

        ServiceType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    @Column
    public String name;

    @Column
    public Integer serviceType;
}
