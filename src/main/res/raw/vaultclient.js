// VaultClient.js (served at http://localhost:48192/VaultClient.js): the page's side of the
// VaultBridge bridge that HTMLActivity adds. Each call hands its arguments to the bridge
// (objects as JSON text, as the bridge takes them) and gives back the parsed answer {error, data}.
var VaultClient = (function () {
    var names = ['getCategory', 'getCategories', 'getPrototype', 'getPrototypes',
        'getPrototypesOfCategory', 'getCard', 'getCards', 'getCardsByCriteria',
        'getCardsOfCategory', 'getCardsOfPrototype', 'createCard', 'updateCardsData',
        'updateCardsMetaInfo', 'deleteCard', 'getDocuments', 'getUser', 'createDocument',
        'updateDocumentsContent', 'deleteDocument', 'getApplicationConfigurations',
        'getFileContents', 'synchronize', 'getLastSyncDate', 'changePIN', 'storageSet',
        'storageGet', 'storageRemove', 'getApplicationVersion', 'getTokenId', 'synchronizeToken',
        'generateOTP', 'getLocalNotifications', 'scheduleLocalNotification',
        'cancelLocalNotification'];
    var api = {};
    names.forEach(function (name) {
        api[name] = function () {
            var args = Array.prototype.map.call(arguments, function (a) {
                return a !== null && typeof a === 'object' && !Array.isArray(a) ? JSON.stringify(a) : a;
            });
            var answer = VaultBridge[name].apply(VaultBridge, args);
            return answer ? JSON.parse(answer) : null;
        };
    });
    return api;
})();
