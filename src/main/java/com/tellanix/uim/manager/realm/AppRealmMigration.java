/*
 * Upgrades the app's stored Realm schema from any older version to the current one, one step at a
 * time. Each if block matches the version it starts from and applies that step's changes through
 * the dynamic schema: field additions, removals, renames, indexes, new tables or data transforms.
 * It then increments oldVersion so the next block runs in the same call. A database at version 30,
 * for instance, runs the blocks for 30 through 37 in order. Order matters because later steps
 * rename or remove fields that earlier ones created; for example, hidden on Message is added in
 * the first step and renamed to delete at step 33.
 */
package com.tellanix.uim.manager.realm;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.tellanix.uim.utils.ImageUtils;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmMigration;
import io.realm.FieldAttribute;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.io.File;
import java.util.Date;

/**
 * Realm calls migrate when the stored schema version is lower than the configured one; newVersion
 * is never read, so the chain of blocks alone decides how far the upgrade goes.
 */
public class AppRealmMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // Every change goes through this one schema object, so each step sees the result of the
        // steps before it.
        RealmSchema schema = realm.getSchema();

        // Fields added without attributes get their type's default on existing rows (false, 0 or
        // null), which is why some later steps follow addField with a transform that fills real
        // values.
        if (oldVersion == 0) {
            schema.get("Room")
                    .addField("create_date", Date.class, new FieldAttribute[0]);

            schema.get("Message")
                    .addField("hidden", boolean.class, new FieldAttribute[0]);

            // This increment is what lets the next block match; without it every later step would
            // be skipped.
            oldVersion++;
        }

        if (oldVersion == 1) {
            schema.get("Attachment")
                    .addField("width", float.class, new FieldAttribute[0])
                    .addField("height", float.class, new FieldAttribute[0])
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            // Width and height are filled only for image attachments whose local
                            // file still exists; every other row keeps the default 0.
                            String type = obj.getString("type");
                            String absolutePath = obj.getString("absolutePath");
                            if (!TextUtils.isEmpty(absolutePath) && MessageType.fromString(type) == MessageType.Image) {
                                File file = new File(absolutePath);
                                if (!file.exists()) {
                                    return;
                                }


                                // For a rotated image the decoded width and height are swapped: if
                                // the bounds decode to 40 by 30, width 30 and height 40 are
                                // stored.
                                boolean change = ImageUtils.isRotated(file);
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Only the bounds are decoded, so no pixel data is loaded and only
                                // outWidth and outHeight are read back.
                                options.inJustDecodeBounds = true;
                                options.inSampleSize = 100;
                                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                                obj.set("width", (float) (change ? options.outHeight : options.outWidth));
                                obj.set("height", (float) (change ? options.outWidth : options.outHeight));
                            }
                        }
                    })
            ;

            oldVersion++;
        }

        if (oldVersion == 2) {
            schema.get("Message")
                    .addField("resource", String.class, new FieldAttribute[0])
                    .addField("thumbnail", String.class, new FieldAttribute[0])
                    .addField("preparing", boolean.class, new FieldAttribute[0]);

            oldVersion++;
        }

        if (oldVersion == 3) {
            schema.get("User")
                    .addField("rename", String.class, new FieldAttribute[0])
                    .addField("deleted", boolean.class, new FieldAttribute[0]);

            oldVersion++;
        }

        if (oldVersion == 4) {
            schema.get("Message")
                    .addField("backgroundColor", String.class, new FieldAttribute[0])
                    .addField("fontColor", String.class, new FieldAttribute[0])
                    .addField("iconUrl", String.class, new FieldAttribute[0])
                    .addField("webviewUrl", String.class, new FieldAttribute[0]);

            oldVersion++;
        }

        if (oldVersion == 5) {
            schema.get("Message")
                    .addField("updateAt", Date.class, new FieldAttribute[0])
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            // Existing messages get updateAt equal to their date, since the new
                            // Date field would otherwise be null.
                            obj.set("updateAt", obj.getDate("date"));
                        }
                    });

            oldVersion++;
        }

        if (oldVersion == 6) {
            schema.get("Message")
                    .addField("webviewAppName", String.class, new FieldAttribute[0]);

            oldVersion++;
        }

        if (oldVersion == 7) {
            schema.get("User")
                    .addField("unfriended", boolean.class, new FieldAttribute[0]);

            oldVersion++;
        }

        // The messages field is removed only if present, so this step also passes on a schema that
        // never had it.
        if (oldVersion == 8) {
            RealmObjectSchema schema1 = schema.get("Attachment");
            if (schema1.hasField("messages")) {
                schema1.removeField("messages");
            }

            oldVersion++;
        }

        if (oldVersion == 9) {
            schema.get("Message")
                    .addField("messagePeriod", String.class, new FieldAttribute[0])
                    .addField("messageStartTime", long.class, new FieldAttribute[0])
                    .addField("messageEndTime", long.class, new FieldAttribute[0]);

            oldVersion++;
        }
        if (oldVersion == 10) {
            schema.get("Message")
                    .addField("attachmentID", String.class, new FieldAttribute[0])
                    .addField("isDownloading", boolean.class, new FieldAttribute[0]);

            oldVersion++;
        }

        if (oldVersion == 11) {
            schema.get("Room")
                    .addField("allowNotification", boolean.class, new FieldAttribute[0])
                    .addField("allowInvite", boolean.class, new FieldAttribute[0])
                    .addField("allowAddFriends", boolean.class, new FieldAttribute[0]);

            oldVersion++;
        }

        if (oldVersion == 12) {
            schema.get("Room").addIndex("date");
            // The readed and hidden fields indexed here are renamed later, at steps 31 and 33.
            schema.get("Message").addIndex("date").addIndex("readed").addIndex("hidden").addIndex("reads");
            schema.get("User").addIndex("deleted");
            oldVersion++;
        }

        if (oldVersion == 13) {
            schema.get("Room")
                    .addField("update_date", Date.class, new FieldAttribute[0]).addIndex("update_date");
            oldVersion++;
        }
        if (oldVersion == 14) {
            schema.get("User")
                    .addField("note", String.class, new FieldAttribute[0]);
            oldVersion++;
        }
        if (oldVersion == 15) {
            schema.get("Message")
                    .addField("isPostponed", boolean.class, new FieldAttribute[0]);
            oldVersion++;
        }

        if (oldVersion == 16) {
            schema.get("Room")
                    .addField("unreadMessages", int.class, new FieldAttribute[0]);
            oldVersion++;
        }

        if (oldVersion == 17) {
            schema.get("Message")
                    .addField("downloadTimes", int.class, new FieldAttribute[0]);
            oldVersion++;
        }

        if(oldVersion == 18) {
            schema.get("User")
                    .addField("displayName", String.class, new FieldAttribute[0])
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            // displayName takes rename when it is non-empty and name otherwise:
                            // rename "x" with name "y" gives "x", while a null or empty rename
                            // gives "y".
                            obj.set("displayName", obj.getString(TextUtils.isEmpty(obj.getString("rename")) ? "name" : "rename"));
                        }
                    });
            oldVersion++;
        }

        if(oldVersion == 19) {
            schema.get("Message")
                    .addField("dateSentClient", long.class, new FieldAttribute[0])
            ;
            oldVersion++;
        }

        if(oldVersion == 20) {
            schema.get("User").addField("alias", String.class, new FieldAttribute[0]);
            oldVersion++;
        }

        if(oldVersion == 21) {
            RealmObjectSchema user = schema.get("User");
            if (user != null) {
                user.addField("favorite", boolean.class, new FieldAttribute[0]);
            }
            oldVersion++;
        }

        if(oldVersion == 22) {
            // 建立一個新表
            if (schema.get("CallRecord") == null) {
                schema.create("CallRecord")
                        .addField("id", String.class, new FieldAttribute[0])
                        .addPrimaryKey("id")
                        .addField("peerId", long.class, new FieldAttribute[0])
                        .addField("start_at", Date.class, new FieldAttribute[0])
                        .addField("end_at", Date.class, new FieldAttribute[0])
                        .addField("out_going", boolean.class, new FieldAttribute[0])
                        .addField("miss", boolean.class, new FieldAttribute[0]);
            }

            if (schema.get("ServerDomain") == null) {
                schema.create("ServerDomain")
                        .addField("id", String.class, new FieldAttribute[0])
                        .addPrimaryKey("id")
                        .addField("domain", String.class, new FieldAttribute[0])
                        .addField("account", String.class, new FieldAttribute[0])
                        .addField("password", String.class, new FieldAttribute[0])
                        .addField("display_name", String.class, new FieldAttribute[0])
                        .addField("active", boolean.class, new FieldAttribute[0])
                        .addField("create_at", Date.class, new FieldAttribute[0])
                        .addField("sdkParameter", String.class, new FieldAttribute[0])
                        .addField("delete", boolean.class, new FieldAttribute[0])
                        .addField("user_id", long.class, new FieldAttribute[0]);
            }

            oldVersion++;
        }

        if(oldVersion == 23) {
            schema.get("Message")
                    .addField("mediaData", String.class, new FieldAttribute[0]);

            RealmObjectSchema serverDomain = schema.get("ServerDomain");
            if (serverDomain != null) {
                // A ServerDomain table created at step 22 already has user_id, so this adds the
                // field only to a table that existed without it.
                if (!serverDomain.hasField("user_id")) {
                    serverDomain.addField("user_id", long.class, new FieldAttribute[0]);
                }
            }


            oldVersion++;
        }

        if(oldVersion == 24) {
            schema.get("Message")
                    .addField("resendTimes", int.class, new FieldAttribute[0]);
            oldVersion++;
        }

        if(oldVersion == 25) {
            RealmObjectSchema serverDomain = schema.get("ServerDomain");
            if (serverDomain != null) {
                serverDomain.addField("verification", boolean.class, new FieldAttribute[0]);
                // Every server domain present at migration time gets verification true instead of
                // the default false.
                serverDomain.transform(new RealmObjectSchema.Function() {
                    @Override
                    public void apply(DynamicRealmObject obj) {
                        obj.set("verification", true);
                    }
                });
            }

            oldVersion++;
        }

        if(oldVersion == 26) {
            schema.get("Room")
                    .addField("hide", boolean.class, new FieldAttribute[0])
            .addField("delete_date", long.class, new FieldAttribute[0]);
            oldVersion++;
        }

        if(oldVersion == 27) {
            RealmObjectSchema serverDomain = schema.get("ServerDomain");
            if (serverDomain != null) {
                serverDomain.addField("preset", boolean.class, new FieldAttribute[0]);
                serverDomain.addField("selected", boolean.class, new FieldAttribute[0]);
                serverDomain.transform(new RealmObjectSchema.Function() {
                    @Override
                    public void apply(DynamicRealmObject obj) {
                        // preset and selected both copy active, so an active domain becomes preset
                        // and selected, and an inactive one becomes neither.
                        boolean active = obj.getBoolean("active");
                        obj.set("preset", active);
                        obj.set("selected", active);
                    }
                });
            }

            oldVersion++;
        }

        if(oldVersion == 28) {
            RealmObjectSchema attachment = schema.get("Attachment");
            if (attachment != null) {
                attachment.addField("previewAbsolutePath", String.class, new FieldAttribute[0]);
            }
            oldVersion++;
        }

       if(oldVersion == 29) {
           RealmObjectSchema user = schema.get("User");
           if (user != null) {
               user.addRealmListField("tags", String.class);
           }
           oldVersion++;
       }

       if(oldVersion == 30) {
           RealmObjectSchema message = schema.get("Message");
           if (message != null) {
               message.transform((DynamicRealmObject obj) -> {
                               // Messages whose type is exactly the global_date string are marked
                               // hidden; the comparison is case-sensitive, so other casings are
                               // left alone.
                               if (TextUtils.equals(obj.getString("type"), MessageType.GlobalDate.toString())) {
                                   obj.set("hidden", true);
                               }
               });
           }
           oldVersion++;
       }

       if(oldVersion == 31) {
           RealmObjectSchema message = schema.get("Message");
           if (message != null) {
               // Only the name changes; stored readed values carry over as perused.
               message.renameField("readed", "perused");
           }
           RealmObjectSchema callRecord = schema.get("CallRecord");
           if (callRecord != null) {
               // Existing call records are all set to perused true rather than the default false.
               callRecord.addField("perused", boolean.class, new FieldAttribute[0]).transform(
                       (DynamicRealmObject obj) -> {
                           obj.set("perused", true);
                       }
               );
           }
           oldVersion++;
       }

       if (oldVersion == 32) {
           RealmObjectSchema user = schema.get("User");
           if (user != null) {
               // User's alias from step 20 is dropped while ServerDomain gains its own alias, and
               // ServerDomain's preset from step 27 is removed in the same step.
               user.removeField("alias");
           }

           RealmObjectSchema serverDomain = schema.get("ServerDomain");
           if (serverDomain != null) {
               serverDomain.removeField("preset");
               serverDomain.addField("alias", String.class, new FieldAttribute[0]);
           }

           RealmObjectSchema room = schema.get("Room");
           if (room != null) {
               // Room's hide flag from step 26 keeps its values under the new name delete.
               room.renameField("hide", "delete");
           }
           oldVersion++;
       }

       if(oldVersion == 33) {
           RealmObjectSchema message = schema.get("Message");
           if (message != null) {
               // Message's hidden flag, set for global_date messages at step 30, becomes delete,
               // so those messages now carry delete true.
               message.renameField("hidden", "delete");
           }
           if (schema.get("Newsletter") == null) {
               schema.create("Newsletter")
                       .addField("id", String.class, new FieldAttribute[0])
                       .addPrimaryKey("id")
                       .addField("link", String.class, new FieldAttribute[0])
                       .addField("photo", String.class, new FieldAttribute[0])
                       .addField("viewcnt", String.class, new FieldAttribute[0])
                       .addField("title", String.class, new FieldAttribute[0])
                       .addField("content", String.class, new FieldAttribute[0])
                       .addField("delete", boolean.class, new FieldAttribute[0])
                       .addField("create_at", String.class, new FieldAttribute[0])
                       .addField("date", Date.class, new FieldAttribute[0]);
           }
           oldVersion++;
       }

       if(oldVersion == 34) {
           RealmObjectSchema message = schema.get("Message");
           if (message != null) {
               message.addRealmListField("knocks", String.class);
           }
           oldVersion++;
       }

       if(oldVersion == 35) {
           RealmObjectSchema room = schema.get("Room");
           if (room != null) {
               room.addField("forbidsTalking", boolean.class, new FieldAttribute[0]);
           }
           oldVersion++;
       }

       if( oldVersion == 36) {
           RealmObjectSchema user = schema.get("User");
           if (user != null) {
               // Both changes are guarded by hasField; unfriended was added at step 7 and deleted
               // at step 3, and deleted is renamed to delete.
               if (user.hasField("unfriended")) {
                   user.removeField("unfriended");
               }
               if (user.hasField("deleted")) {
                   user.renameField("deleted", "delete");
               }
           }
           oldVersion++;
       }

       if(oldVersion == 37) {
           RealmObjectSchema room = schema.get("Room");
           if (room != null) {
               // knockBy is added only if absent, so running this block again leaves Room
               // unchanged.
               if (!room.hasField("knockBy")) {
                   room.addField("knockBy", int.class, new FieldAttribute[0]);
               }
           }
       }
    }
}
