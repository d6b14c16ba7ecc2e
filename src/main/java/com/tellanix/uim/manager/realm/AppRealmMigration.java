package com.tellanix.uim.manager.realm;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.tellanix.uim.utils.ImageUtils;

import io.realm.k_2;
import io.realm.l_2;
import io.realm.n0;
import io.realm.n_2;
import io.realm.s0;
import io.realm.u0;

import java.io.File;
import java.util.Date;

/**
 * Brings a stored schema from oldVersion up through version 37. Each block tests the value left by
 * the one before and then increments it. A database at version N therefore runs every step from N
 * onward in order, and one at 0 runs all of them. A new step belongs at the end, keyed to the next
 * number. Moving or renumbering a block would run it against a schema that lacks the earlier
 * steps.
 */
public class AppRealmMigration implements n0 {

    @Override
    public void a(k_2 realm, long oldVersion, long newVersion) {
        u0 schema = realm.u();

        if (oldVersion == 0) {
            schema.b("Room")
                    .a("create_date", Date.class, new n_2[0]);

            schema.b("Message")
                    .a("hidden", boolean.class, new n_2[0]);

            oldVersion++;
        }

        if (oldVersion == 1) {
            schema.b("Attachment")
                    .a("width", float.class, new n_2[0])
                    .a("height", float.class, new n_2[0])
                    .a(new s0.c_2() {
                        @Override
                        public void a(l_2 obj) {
                            String type = obj.j("type");
                            String absolutePath = obj.j("absolutePath");
                            // Only rows with a non-empty path whose type parses as Image are
                            // handled. fromString ignores case, so "IMAGE" qualifies too.
                            if (!TextUtils.isEmpty(absolutePath) && MessageType.fromString(type) == MessageType.Image) {
                                File file = new File(absolutePath);
                                // A row whose file is gone is skipped instead of failing the whole
                                // migration.
                                if (!file.exists()) {
                                    return;
                                }


                                boolean change = ImageUtils.isRotated(file);
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Only the bounds are decoded, so no pixel memory is allocated for
                                // the image.
                                options.inJustDecodeBounds = true;
                                options.inSampleSize = 100;
                                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                                // When isRotated reports true, width and height are swapped. For
                                // example, a 4000x3000 file reported as rotated yields width 3000
                                // and height 4000.
                                obj.a("width", change ? options.outHeight : options.outWidth);
                                obj.a("height", change ? options.outWidth : options.outHeight);
                            }
                        }
                    })
            ;

            oldVersion++;
        }

        if (oldVersion == 2) {
            schema.b("Message")
                    .a("resource", String.class, new n_2[0])
                    .a("thumbnail", String.class, new n_2[0])
                    .a("preparing", boolean.class, new n_2[0]);

            oldVersion++;
        }

        if (oldVersion == 3) {
            schema.b("User")
                    .a("rename", String.class, new n_2[0])
                    .a("deleted", boolean.class, new n_2[0]);

            oldVersion++;
        }

        if (oldVersion == 4) {
            schema.b("Message")
                    .a("backgroundColor", String.class, new n_2[0])
                    .a("fontColor", String.class, new n_2[0])
                    .a("iconUrl", String.class, new n_2[0])
                    .a("webviewUrl", String.class, new n_2[0]);

            oldVersion++;
        }

        if (oldVersion == 5) {
            schema.b("Message")
                    .a("updateAt", Date.class, new n_2[0])
                    .a(new s0.c_2() {
                        @Override
                        public void a(l_2 obj) {
                            obj.a("updateAt", obj.i("date"));
                        }
                    });

            oldVersion++;
        }

        if (oldVersion == 6) {
            schema.b("Message")
                    .a("webviewAppName", String.class, new n_2[0]);

            oldVersion++;
        }

        if (oldVersion == 7) {
            schema.b("User")
                    .a("unfriended", boolean.class, new n_2[0]);

            oldVersion++;
        }

        if (oldVersion == 8) {
            s0 schema1 = schema.b("Attachment");
            if (schema1.f("messages")) {
                schema1.g("messages");
            }

            oldVersion++;
        }

        if (oldVersion == 9) {
            schema.b("Message")
                    .a("messagePeriod", String.class, new n_2[0])
                    .a("messageStartTime", long.class, new n_2[0])
                    .a("messageEndTime", long.class, new n_2[0]);

            oldVersion++;
        }
        if (oldVersion == 10) {
            schema.b("Message")
                    .a("attachmentID", String.class, new n_2[0])
                    .a("isDownloading", boolean.class, new n_2[0]);

            oldVersion++;
        }

        if (oldVersion == 11) {
            schema.b("Room")
                    .a("allowNotification", boolean.class, new n_2[0])
                    .a("allowInvite", boolean.class, new n_2[0])
                    .a("allowAddFriends", boolean.class, new n_2[0]);

            oldVersion++;
        }

        if (oldVersion == 12) {
            schema.b("Room").a("date");
            schema.b("Message").a("date").a("readed").a("hidden").a("reads");
            schema.b("User").a("deleted");
            oldVersion++;
        }

        if (oldVersion == 13) {
            schema.b("Room")
                    .a("update_date", Date.class, new n_2[0]).a("update_date");
            oldVersion++;
        }
        if (oldVersion == 14) {
            schema.b("User")
                    .a("note", String.class, new n_2[0]);
            oldVersion++;
        }
        if (oldVersion == 15) {
            schema.b("Message")
                    .a("isPostponed", boolean.class, new n_2[0]);
            oldVersion++;
        }

        if (oldVersion == 16) {
            schema.b("Room")
                    .a("unreadMessages", int.class, new n_2[0]);
            oldVersion++;
        }

        if (oldVersion == 17) {
            schema.b("Message")
                    .a("downloadTimes", int.class, new n_2[0]);
            oldVersion++;
        }

        if(oldVersion == 18) {
            schema.b("User")
                    .a("displayName", String.class, new n_2[0])
                    .a(new s0.c_2() {
                        @Override
                        public void a(l_2 obj) {
                            // The key read is "rename" when that value is non-empty and "name"
                            // otherwise, so an empty rename falls back to the name.
                            obj.a("displayName", obj.j(TextUtils.isEmpty(obj.j("rename")) ? "name" : "rename"));
                        }
                    });
            oldVersion++;
        }

        if(oldVersion == 19) {
            schema.b("Message")
                    .a("dateSentClient", long.class, new n_2[0])
            ;
            oldVersion++;
        }

        if(oldVersion == 20) {
            schema.b("User").a("alias", String.class, new n_2[0]);
            oldVersion++;
        }

        if(oldVersion == 21) {
            s0 user = schema.b("User");
            // When schema.b returns null for the name, the changes are skipped but oldVersion
            // still advances.
            if (user != null) {
                user.a("favorite", boolean.class, new n_2[0]);
            }
            oldVersion++;
        }

        if(oldVersion == 22) {
            // 建立一個新表
            if (schema.b("CallRecord") == null) {
                schema.a("CallRecord")
                        .a("id", String.class, new n_2[0])
                        .b("id")
                        .a("peerId", long.class, new n_2[0])
                        .a("start_at", Date.class, new n_2[0])
                        .a("end_at", Date.class, new n_2[0])
                        .a("out_going", boolean.class, new n_2[0])
                        .a("miss", boolean.class, new n_2[0]);
            }

            if (schema.b("ServerDomain") == null) {
                schema.a("ServerDomain")
                        .a("id", String.class, new n_2[0])
                        .b("id")
                        .a("domain", String.class, new n_2[0])
                        .a("account", String.class, new n_2[0])
                        .a("password", String.class, new n_2[0])
                        .a("display_name", String.class, new n_2[0])
                        .a("active", boolean.class, new n_2[0])
                        .a("create_at", Date.class, new n_2[0])
                        .a("sdkParameter",String.class, new n_2[0])
                        .a("delete",boolean.class, new n_2[0])
                        .a("user_id",long.class, new n_2[0]);
            }

            oldVersion++;
        }

        if(oldVersion == 23) {
            schema.b("Message")
                    .a("mediaData", String.class, new n_2[0]);

            s0 serverDomain = schema.b("ServerDomain");
            if (serverDomain != null) {
                if (!serverDomain.f("user_id")) {
                    serverDomain.a("user_id", long.class, new n_2[0]);
                }
            }


            oldVersion++;
        }

        if(oldVersion == 24) {
            schema.b("Message")
                    .a("resendTimes", int.class, new n_2[0]);
            oldVersion++;
        }

        if(oldVersion == 25) {
            s0 serverDomain = schema.b("ServerDomain");
            if (serverDomain != null) {
                serverDomain.a("verification", boolean.class, new n_2[0]);
                serverDomain.a(new s0.c_2() {
                    @Override
                    public void a(l_2 obj) {
                        obj.a("verification", true);
                    }
                });
            }

            oldVersion++;
        }

        if(oldVersion == 26) {
            schema.b("Room")
                    .a("hide", boolean.class, new n_2[0])
            .a("delete_date", long.class, new n_2[0]);
            oldVersion++;
        }

        if(oldVersion == 27) {
            s0 serverDomain = schema.b("ServerDomain");
            if (serverDomain != null) {
                serverDomain.a("preset", boolean.class, new n_2[0]);
                serverDomain.a("selected", boolean.class, new n_2[0]);
                serverDomain.a(new s0.c_2() {
                    @Override
                    public void a(l_2 obj) {
                        // preset and selected both come from the one active value, so each
                        // existing row starts with the two equal.
                        boolean active = obj.h("active");
                        obj.a("preset", active);
                        obj.a("selected", active);
                    }
                });
            }

            oldVersion++;
        }

        if(oldVersion == 28) {
            s0 attachment = schema.b("Attachment");
            if (attachment != null) {
                attachment.a("previewAbsolutePath", String.class, new n_2[0]);
            }
            oldVersion++;
        }

       if(oldVersion == 29) {
           s0 user = schema.b("User");
           if (user != null) {
               user.a("tags", String.class);
           }
           oldVersion++;
       }

       if(oldVersion == 30) {
           s0 message = schema.b("Message");
           if (message != null) {
               message.a((l_2 obj) -> {
                               // Unlike fromString, TextUtils.equals is case-sensitive and
                               // null-tolerant. Only the exact string "global_date" matches, and a
                               // null type matches nothing. Changing GlobalDate.toString() changes
                               // which rows match here.
                               if (TextUtils.equals(obj.j("type"), MessageType.GlobalDate.toString())) {
                                   obj.a("hidden", true);
                               }
               });
           }
           oldVersion++;
       }

       if(oldVersion == 31) {
           s0 message = schema.b("Message");
           if (message != null) {
               message.a("readed", "perused");
           }
           s0 callRecord = schema.b("CallRecord");
           if (callRecord != null) {
               callRecord.a("perused", boolean.class, new n_2[0]).a(
                       (l_2 obj) -> {
                           obj.a("perused", true);
                       }
               );
           }
           oldVersion++;
       }

       if (oldVersion == 32) {
           s0 user = schema.b("User");
           if (user != null) {
               user.g("alias");
           }

           s0 serverDomain = schema.b("ServerDomain");
           if (serverDomain != null) {
               serverDomain.g("preset");
               serverDomain.a("alias", String.class, new n_2[0]);
           }

           s0 room = schema.b("Room");
           if (room != null) {
               room.a("hide", "delete");
           }
           oldVersion++;
       }

       if(oldVersion == 33) {
           s0 message = schema.b("Message");
           if (message != null) {
               message.a("hidden", "delete");
           }
           if (schema.b("Newsletter") == null) {
               schema.a("Newsletter")
                       .a("id", String.class, new n_2[0])
                       .b("id")
                       .a("link", String.class, new n_2[0])
                       .a("photo", String.class, new n_2[0])
                       .a("viewcnt", String.class, new n_2[0])
                       .a("title", String.class, new n_2[0])
                       .a("content", String.class, new n_2[0])
                       .a("delete", boolean.class, new n_2[0])
                       .a("create_at", String.class, new n_2[0])
                       .a("date", Date.class, new n_2[0]);
           }
           oldVersion++;
       }

       if(oldVersion == 34) {
           s0 message = schema.b("Message");
           if (message != null) {
               message.a("knocks", String.class);
           }
           oldVersion++;
       }

       if(oldVersion == 35) {
           s0 room = schema.b("Room");
           if (room != null) {
               room.a("forbidsTalking", boolean.class, new n_2[0]);
           }
           oldVersion++;
       }

       if( oldVersion == 36) {
           s0 user = schema.b("User");
           if (user != null) {
               if (user.f("unfriended")) {
                   user.g("unfriended");
               }
               if (user.f("deleted")) {
                   user.a("deleted", "delete");
               }
           }
           oldVersion++;
       }

       // This step does not advance oldVersion. A later block keyed to 38 would not run unless an
       // increment is placed here.
       if(oldVersion == 37) {
           s0 room = schema.b("Room");
           if (room != null) {
               if (!room.f("knockBy")) {
                   room.a("knockBy", int.class, new n_2[0]);
               }
           }
       }
    }
}
