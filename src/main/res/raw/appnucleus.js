// AppNucleus.js (served at http://localhost:48192/AppNucleus.js): the page's side of the
// AppNucleusNative bridge that HTMLActivity adds. Each call hands its arguments to the bridge
// (objects as JSON text, as the bridge takes them) and gives back the parsed answer {error, data}.
var AppNucleus = (function () {
    var names = ['getDocuments', 'getUser', 'createDocument', 'updateDocumentsContent',
        'updateDocumentsMetaInfo', 'deleteDocument', 'getApplicationConfigurations',
        'getFileContents', 'synchronize', 'getLastSyncDate', 'changePIN', 'storageSet',
        'storageGet', 'storageRemove', 'getApplicationVersion', 'getTokenId', 'synchronizeToken',
        'generateOTP', 'getServerURLs', 'getLocalNotifications', 'scheduleLocalNotification',
        'cancelLocalNotification', 'createResource', 'addResource', 'getResourceURL'];
    var api = {};
    names.forEach(function (name) {
        api[name] = function () {
            var args = Array.prototype.map.call(arguments, function (a) {
                return a !== null && typeof a === 'object' && !Array.isArray(a) && !ArrayBuffer.isView(a)
                    ? JSON.stringify(a) : a;
            });
            var answer = AppNucleusNative[name].apply(AppNucleusNative, args);
            return answer ? JSON.parse(answer) : null;
        };
    });
    return api;
})();
